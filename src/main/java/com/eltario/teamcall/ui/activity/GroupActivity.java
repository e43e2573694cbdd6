/*
 * Shows the group page layout with a button that opens group creation and a back arrow that closes
 * the page.
 */
package com.eltario.teamcall.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.eltario.teamcall.R;
import com.eltario.teamcall.ui.base.BasicActivity;

/**
 * 群组页面
 */
public class GroupActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_fragment_2);
    }

    /**
     * Layout click handler that opens GroupCreateActivity.
     */
    public void onClickCreateNewGroup(View view) {
        launchActivity(GroupCreateActivity.class);
    }

    /**
     * The isFinishing check keeps finish from being called twice.
     */
    public void onClickBackArrow(View view) {
        if (!isFinishing()) {
            finish();
        }
    }
}

/*
 * Customer-service screen whose public methods taking a View handle taps. Back finishes the
 * activity unless it is already finishing, and dialing asks for confirmation first. Two further
 * handlers open SimpleWebShowActivity and UserFeedBackActivity.
 */
package com.eltario.teamcall.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.eltario.teamcall.R;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.dialogs.PromptDialogFragment;

/**
 * Customer service page
 */
public class ServiceInfoActivity extends BasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_info);

		initViews();
	}

	public void initViews() {
	}

	public void onClickBackInServiceInfoActivity(View v) {
		if (!isFinishing()) {
			finish();
		}
	}

	public void onDialService(View v) {
		PromptDialogFragment.newInstance()
				.setPromptListener(new PromptDialogFragment.PromptListener() {
					@Override
					public void onResult(boolean confirm) {
						if (confirm) {
							// ACTION_DIAL opens the dialer with the number filled in and does not
							// place the call, so nothing is dialed until the user presses call
							// there.
							Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:01012345678"));
							dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(dialIntent);
						}
					}
				}).show(getFragmentManager(), "dial-service-tip");
	}

	public void onClickCommomProblem(View v) {
		launchActivity(SimpleWebShowActivity.class);
	}

	public void onClickOpinionTickling(View v) {
		launchActivity(UserFeedBackActivity.class);
	}
}

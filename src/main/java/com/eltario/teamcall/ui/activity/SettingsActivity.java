/*
 * Settings screen whose bottom text button acts as sign-out for a signed-in user. Sign-out asks
 * for confirmation, then clears the stored login data and the ConfCache, GroupCache and
 * PreAlarmCache contents. It finishes with RESULT_OK, while back finishes with RESULT_CANCELED, so
 * the caller can tell the two apart. Password settings require a login.
 */
package com.eltario.teamcall.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.cache.ConfCache;
import com.eltario.teamcall.ui.cache.GroupCache;
import com.eltario.teamcall.ui.cache.PreAlarmCache;
import com.eltario.teamcall.ui.dialogs.ItemDialogFragment;

/**
 * Settings page
 */

public class SettingsActivity extends BasicActivity {

	TextView bottomButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_nav);

		initViews();
	}

	public void initViews() {
		bottomButton = (TextView) findViewById(R.id.settings_nav_activity_bottom_btn);
		// Stays hidden until onResume finds a signed-in user, so a signed-out user does not see
		// it.
		bottomButton.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (UserPreferences.isAuth()) {
			bottomButton.setVisibility(View.VISIBLE);
			bottomButton.setText(UserPreferences.isAuth() ? "退出登录" : "登录");
		}
	}

	public void onClickBack(View v) {
		setResult(RESULT_CANCELED);
		if (!isFinishing()) {
			finish();
		}
	}

	public void onClickPwdSetting(View v) {
		if (!UserPreferences.isAuth()) {
			showToast("未登录");
		} else {
			launchActivity(UserPwdSettingActivity.class);
		}
	}

	public void onClickAbout(View v) {
		launchActivity(SettingsAboutActivity.class);
	}

	public void onClickSignOut(View v) {
		if (UserPreferences.isAuth()) {
			ItemDialogFragment
					.newInstance("退出后将无法使用多人通话功能，确认继续？", 12, "退出登录")
					.setOptionListener(new ItemDialogFragment.OptionListener() {
						@Override
						public void onOptionSelected(int indexSelected) {
							// Any selected option index confirms sign-out; the index is not
							// checked.
							clearSessionAndExit();
						}
					}).show(getFragmentManager(), "sign-out-prompt");
		} else {
			launchActivity(LoginActivity.class);
		}
	}

	/**
	 * Logout terminal
	 */
	private void clearSessionAndExit() {
		UserPreferences.setAuth(false);
		UserPreferences.setUserId("");
		UserPreferences.setLastLoginTime(0L);
		// Order matters here: the user name is cleared under the login phone number, so this must
		// run before setLoginTel empties that number.
		UserPreferences.setUserName(UserPreferences.getLoginTel(), "");
		UserPreferences.setLoginTel("");
		UserPreferences.setHttpSessionId(0L);

		// The in-memory caches are cleared as well, so this account's data is not kept for the
		// next login.
		ConfCache.confKeys.clear();
		ConfCache.confEntities.clear();
		GroupCache.groupsById.clear();
		GroupCache.groups.clear();
		PreAlarmCache.clearCache();

		setResult(RESULT_OK);
		if (!isFinishing()) {
			finish();
		}
	}

}

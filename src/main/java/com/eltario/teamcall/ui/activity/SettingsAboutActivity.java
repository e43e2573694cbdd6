/*
 * Shows the installed version name, read from the package manager, on the about screen; the other
 * handlers go back or open UserProtocolActivity.
 */
package com.eltario.teamcall.ui.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eltario.teamcall.R;
import com.eltario.teamcall.ui.base.BasicActivity;

/**
 * About page showing the app version
 */
public class SettingsAboutActivity extends BasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_nav_to_about);
		showVersion();
	}

	public void showVersion() {
		// Looks up the app's own package; if it is not found, the stack trace is printed and the
		// version text keeps its layout value.
		try {
			String versionName = this.getPackageManager()
					.getPackageInfo(this.getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.activity_setting_nav_about_version)).setText("小会 " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void onClickBack(View v) {
		// The isFinishing check skips a second finish call when back is tapped repeatedly.
		if (!isFinishing()) {
			finish();
		}
	}

	public void onClickVerInfo(View v) {
	}

	public void onClickTickling(View v) {
	}

	public void onClickToGrade(View v) {
	}

	public void onClickToProtocol(View v) {
		launchActivity(UserProtocolActivity.class);
	}
}

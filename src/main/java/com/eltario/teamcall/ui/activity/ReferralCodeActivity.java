/*
 * Lets a signed-in user enter a four-character referral code and submit it. On creation it asks
 * UserApi.getReferralCode for the code already stored for the login phone number. While that
 * request runs, the mask view covers the screen, and a failure closes the activity. A returned
 * code fills the input and locks the commit button. Otherwise the commit button unlocks once the
 * input reports completion, and the shared referralCode field is what gets submitted.
 */
package com.eltario.teamcall.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.customview.VerificationCodeInput;
import com.eltario.teamcall.wxapi.WXPayEntryActivity;

/**
 * Activity to allow one inputting a referral code
 */

public class ReferralCodeActivity extends BasicActivity {

	private View maskView;
	private VerificationCodeInput codeInput;
	private Button commitButton;
	private View successView;
	/**
	 * Holds whichever was set last: the code fetched from the server or the one typed in;
	 * submitReferralCode sends this value.
	 */
	private String referralCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_referral_code);

		commitButton = (Button) findViewById(R.id.activity_referral_code_commit);
		commitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserPreferences.isAuth()) {
					// Disabling the button before the request blocks a second submission;
					// submitReferralCode re-enables it only on error.
					commitButton.setText("提交中，请等待...");
					commitButton.setEnabled(false);
					submitReferralCode(referralCode);
				} else {
					showToast("请登录后重试");
				}
			}
		});

		codeInput = (VerificationCodeInput) findViewById(R.id.activity_referral_code_input);
		codeInput.setOnCompleteListener(new VerificationCodeInput.OnCompleteListener() {
			@Override
			public void onComplete(String content) {
				referralCode = content;
				commitButton.setEnabled(true);
			}
		});

		successView = findViewById(R.id.activity_referral_code_cmt_succ);
		findViewById(R.id.activity_referral_code_cmt_succ_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				successView.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.activity_referral_code_cmt_succ_blnbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UserPreferences.isAuth()) {
					showToast("请先登录");
				} else {
					launchActivity(WXPayEntryActivity.class);
				}
			}
		});

		findViewById(R.id.activity_referral_code_nav_top_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		maskView = findViewById(R.id.activity_referral_code_mash);
		UserApi.getReferralCode(UserPreferences.getLoginTel(), new ApiCallback<String>() {
			@Override
			public void onSuccess(String result) {
				referralCode = result;
				post(new Runnable() {
					@Override
					public void run() {
						maskView.setVisibility(View.GONE);
						// Fewer than four characters counts as no code yet, so the input stays
						// editable; the charAt calls below need at least four characters.
						if (referralCode == null || referralCode.length() < 4) {
							return;
						}

						for (int i = 0; i < 4; i++) {
							codeInput.setCharAt(i, String.valueOf(referralCode.charAt(i)));
						}
						// A code of four or more characters means one was already submitted, so
						// commit stays locked.
						commitButton.setText("已提交邀请码");
						commitButton.setEnabled(false);
					}
				});
			}

			@Override
			public void onError(ApiResult result) {
				showToast("请求失败，" + result.getMessage());
				post(new Runnable() {
					@Override
					public void run() {
						closeActivity();
					}
				});
			}
		});
	}

	/**
	 * Sends the code for the current login phone number. Success locks the button and shows the
	 * success panel; failure restores the button text and enables it so the user can retry.
	 */
	private void submitReferralCode(String registerCode) {
		final String mobile = UserPreferences.getLoginTel();
		UserApi.addReferralCode(mobile, registerCode, new ApiCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean registered) {
				post(new Runnable() {
					@Override
					public void run() {
						commitButton.setText("已提交邀请码");
						commitButton.setEnabled(false);
						// The panel stays up until its close control hides it; its other control
						// opens WXPayEntryActivity only for a signed-in user.
						successView.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void onError(ApiResult result) {
				showToast("请求失败，" + result.getMessage());
				post(new Runnable() {
					@Override
					public void run() {
						commitButton.setText("提交");
						commitButton.setEnabled(true);
					}
				});
			}
		});
	}

}

/*
 * Verifies a phone number by SMS code. The intent's "tag" extra picks the mode sent to the server:
 * tag 1 gives 3, tag 2 gives 2 and also retitles the screen and hides one section, and any other
 * value leaves mode at 0. The get-code button validates the number and asks for confirmation in a
 * dialog. It then requests a code on a new thread, keeps the returned guid and starts a countdown.
 * Text watchers keep phoneNumber and verifyCode current. Next checks the code with the same mode
 * and guid, then opens PasswordSettingActivity with the number and guid.
 */
package com.eltario.teamcall.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.eltario.android.utils.RegexUtils;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.dialog.DefaultDialog;
import com.eltario.teamcall.ui.listener.SimpleTextWatcher;

import java.lang.ref.WeakReference;

/**
 * Verifies a phone number by SMS code, for registration or password reset
 */

public class RegistActivity extends BasicActivity implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener {

	private EditText phoneInput;
	private EditText codeInput;

	private ImageView deleteIcon;
	private ImageView callIcon;
	private ImageView validationIcon;

	private Button getCodeButton;
	private Button nextButton;
	private Button protocolButton;

	/**
	 * Mirror the two text fields and are set by their watchers; each stays null until the user
	 * first edits that field.
	 */
	private String phoneNumber;
	private String verifyCode;

	/**
	 * 2 - forgot password
	 * 3 - register
	 */
	private int mode;

	/**
	 * Set once a code request succeeds; the next button stays disabled until then.
	 */
	private boolean codeSent = false;
	/**
	 * Seconds left before another code may be requested; CountdownHandler decrements it and resets
	 * it to 60 once it goes negative.
	 */
	private int countdownSeconds = 60;
	private CountdownHandler countdownHandler = new CountdownHandler(this);

	private DefaultDialog confirmDialog;
	/**
	 * Token returned with the SMS code; it is passed to checkVerifyCode and then on to
	 * PasswordSettingActivity.
	 */
	private String guid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);

		int tag = getIntent().getIntExtra("tag", 0);
		if (tag == 1) {
			this.mode = 3;
		} else if (tag == 2) {
			TextView tv = (TextView) findViewById(R.id.tv_title);
			tv.setText("忘记密码");

			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setVisibility(View.GONE);
			this.mode = 2;
		}

		initViews();
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);

		// Keys "telno" and "vcode" are read back in onRestoreInstanceState, which refills the
		// fields so their watchers set the mirror fields again.
		outState.putString("telno", phoneNumber);
		outState.putString("vcode", verifyCode);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);

		if (savedInstanceState != null) {
			phoneInput.setText(savedInstanceState.getString("telno"));
			codeInput.setText(savedInstanceState.getString("vcode"));
		}
	}

	@Override
	protected void onStart() {
		started = false;
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		phoneInput.setOnFocusChangeListener(this);
		codeInput.setOnFocusChangeListener(this);
	}

	public void initViews() {
		phoneInput = (EditText) findViewById(R.id.et_tel);
		codeInput = (EditText) findViewById(R.id.et_vercode);

		callIcon = (ImageView) findViewById(R.id.img_call);
		deleteIcon = (ImageView) findViewById(R.id.img_del);
		validationIcon = (ImageView) findViewById(R.id.img_validation);

		getCodeButton = (Button) findViewById(R.id.btn_getCode);
		nextButton = (Button) findViewById(R.id.btn_next);
		protocolButton = (Button) findViewById(R.id.btn_protocol);

		protocolButton.setText("小会服务条款");

		deleteIcon.setOnClickListener(this);
		getCodeButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		protocolButton.setOnClickListener(this);

		codeInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				verifyCode = s.toString();
				refreshNextButton();
			}
		});

		phoneInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				phoneNumber = s.toString();
				refreshNextButton();

				// The clear icon shows only while the number field has text, the same rule
				// onFocusChange applies.
				if (phoneNumber.length() > 0) {
					deleteIcon.setVisibility(View.VISIBLE);
				} else {
					deleteIcon.setVisibility(View.GONE);
				}
			}
		});

		protocolButton.setOnTouchListener(this);
		getCodeButton.setOnTouchListener(this);
		nextButton.setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_del:
			phoneInput.setText("");
			break;
		case R.id.btn_getCode:
			requestCodeIfValid();
			break;
		case R.id.btn_next:
			// The check runs only when the number passes the regex helper and a code has been
			// typed; an empty code is ignored without a message.
			if (RegexUtils.isAtLeastSevenChars(phoneNumber)) {
				if (verifyCode.length() > 0) {
					verifyRegistration();
				}
			} else {
				showMessage("请输入正确的手机号码");
			}
			break;
		case R.id.btn_protocol:
			Intent intent = new Intent(this, UserProtocolActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.et_tel:
			if (hasFocus) {
				callIcon.setImageResource(R.mipmap.login_icon_call_s_2);

				// phoneNumber is null until the field is first edited, hence the null check.
				if (phoneNumber != null && phoneNumber.length() > 0) {
					deleteIcon.setVisibility(View.VISIBLE);
				} else {
					deleteIcon.setVisibility(View.GONE);
				}
			} else {
				callIcon.setImageResource(R.mipmap.login_icon_call_s);
				deleteIcon.setVisibility(View.GONE);
			}
			break;
		case R.id.et_vercode:
			if (hasFocus) {
				validationIcon.setImageResource(R.mipmap.login_icon_validation_s);
			} else {
				validationIcon.setImageResource(R.mipmap.login_icon_validation_n);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Both failing branches show the same prompt; a valid number goes to the confirmation dialog,
	 * not straight to the request.
	 */
	public void requestCodeIfValid() {
		if (phoneNumber == null) {
			showMessage("请输入正确的手机号码");
		} else if (!RegexUtils.isAtLeastSevenChars(phoneNumber)) {
			showMessage("请输入正确的手机号码");
		} else {
			showPhoneConfirmDialog();
		}
	}

	/**
	 * On a new thread, calls UserBootstrap.loadRouterHttp for the number and then
	 * UserApi.requestVerCode. On success it marks codeSent, stores the guid from the JSON response
	 * and sends message 1 to start the countdown. Either outcome dismisses the loading that the
	 * dialog's confirm showed.
	 */
	public void requestSmsCode() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				UserBootstrap.loadRouterHttp(phoneNumber, "");

				UserApi.requestVerCode(phoneNumber, mode, 0, new ApiCallback<JsonObject>() {
					@Override
					public void onSuccess(JsonObject result) {
						dismissLoading();

						codeSent = true;
						guid = result.getAsJsonPrimitive("guid").getAsString();
						countdownHandler.sendEmptyMessage(1);
					}

					@Override
					public void onError(ApiResult result) {
						dismissLoading();
						showMessage(result.getMessage());
					}
				});
			}
		});

		thread.start();
	}

	/**
	 * The trailing 0 is the same value passed to requestVerCode. Only success moves on; errors
	 * appear in a dialog and the user stays on this screen.
	 */
	public void verifyRegistration() {
		showLoading("");
		UserApi.checkVerifyCode(phoneNumber, verifyCode, mode, guid, 0, new ApiCallback<JsonObject>() {
			@Override
			public void onSuccess(JsonObject result) {
				dismissLoading();

				Intent intent = new Intent(RegistActivity.this, PasswordSettingActivity.class);
				intent.putExtra("telno", phoneNumber);
				intent.putExtra("guid", guid);
				startActivity(intent);
			}

			@Override
			public void onError(ApiResult result) {
				dismissLoading();
				showMessage(result.getMessage());
			}
		});
	}

	/**
	 * Enables next only when both fields are non-empty and a code has been sent; before both
	 * fields have been edited it changes nothing.
	 */
	public void refreshNextButton() {
		if (phoneNumber == null || verifyCode == null) {
			return;
		}

		if (phoneNumber.length() > 0 && verifyCode.length() > 0 && codeSent) {
			nextButton.setBackgroundResource(R.mipmap.btn_blue_s);
			nextButton.setEnabled(true);
		} else {
			nextButton.setBackgroundResource(R.mipmap.btn_blue_n);
			nextButton.setEnabled(false);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.btn_getCode:
		case R.id.btn_protocol:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((Button) v).setTextColor(getResources().getColor(R.color.txt_color_ADADAD));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				((Button) v).setTextColor(getResources().getColor(R.color.txt_color_794CFF));
			}
			break;
		case R.id.btn_next:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				nextButton.setBackgroundResource(R.mipmap.btn_blue_n);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				nextButton.setBackgroundResource(R.mipmap.btn_blue_s);
			}
			break;
		default:
			break;
		}

		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}

		// Removing every pending message stops the delayed countdown ticks once the activity is
		// gone.
		if (countdownHandler != null) {
			countdownHandler.removeCallbacksAndMessages(null);
		}
	}

	public void showMessage(String message) {
		showIosDialog(message, null);
	}

	public void showPhoneConfirmDialog() {
		// Formats the number by inserting a space at index 7 and then at index 3. Inserting at the
		// later position first keeps that index valid, so 12345678901 becomes 123 4567 8901. This
		// runs only after RegexUtils.isAtLeastSevenChars passes in requestCodeIfValid.
		StringBuilder sb = new StringBuilder(phoneNumber);

		confirmDialog = new DefaultDialog(this);
		confirmDialog
				.setTitle("确认手机号")
				.setContent("我们将发送验证码短信到这个号码：")
				.setSecondContent("+86 " + sb.insert(7, " ").insert(3, " "))
				.setListener(new DefaultDialog.OnDefaultChoiceListener() {
					@Override
					public void onCancel() {
						confirmDialog.dismiss();
					}

					@Override
					public void onConfirm() {
						showLoading("");
						requestSmsCode();
					}
				}).show();
	}

	/**
	 * Static, and holds the activity only through a weak reference, so queued delayed ticks do not
	 * keep a destroyed activity in memory; a cleared reference ends the tick chain.
	 */
	private static class CountdownHandler extends Handler {
		WeakReference<Activity> activityRef;

		private CountdownHandler(Activity activity) {
			this.activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			RegistActivity activity = (RegistActivity) activityRef.get();
			if (activity == null) {
				return;
			}

			// Decrements before displaying, so starting from 60 the first tick shows 59. Ticks go
			// down to "0 秒"; the next one takes the value to -1, which re-enables the button and
			// resets the counter to 60. That is 61 messages, 60 of them delayed one second, so the
			// button stays locked for about 60 seconds.
			activity.countdownSeconds--;

			if (msg.what == 1 && activity.countdownSeconds >= 0) {
				activity.getCodeButton.setText(activity.countdownSeconds + " 秒");
				activity.getCodeButton.setTextColor(activity.getResources().getColor(R.color.txt_color_ADADAD));
				activity.getCodeButton.setEnabled(false);

				// Each tick schedules the next one second later; only message 1 keeps the chain
				// going.
				activity.countdownHandler.sendEmptyMessageDelayed(1, 1000L);
			}

			if (activity.countdownSeconds < 0) {
				activity.getCodeButton.setText("获取验证码");
				activity.getCodeButton.setTextColor(activity.getResources().getColor(R.color.txt_color_794CFF));
				activity.getCodeButton.setEnabled(true);

				activity.countdownSeconds = 60;
			}
		}
	}

}

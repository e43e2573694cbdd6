/*
 * Lets the logged-in user set a new password after confirming a text-message code sent to the
 * stored login phone number. Tapping the get-code button opens a confirmation dialog whose confirm
 * action requests the code; a successful reply records the returned guid, marks the code as sent
 * and starts a once-per-second countdown that disables the button. Text watchers copy both input
 * fields into fields and re-evaluate whether the commit button is enabled, which also needs the
 * code to have been sent. Committing sends the phone number, code, guid and password together, and
 * on success saves the password locally and closes the screen.
 */
package com.eltario.teamcall.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.listener.SimpleTextWatcher;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.dialog.DefaultDialog;

import java.lang.ref.WeakReference;

/**
 * Acts as its own click, focus and touch listener, so each callback switches on the view id to
 * tell the widgets apart.
 */
public class UserPwdSettingActivity extends BasicActivity implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener {
    private Button getCodeButton;
    private Button commitButton;
    private Button cancelButton;
    private TextView telText;

    /**
     * Token from the verification-code reply; it stays null until a code request succeeds and is
     * sent back unchanged with the password.
     */
    private String guid;
    /**
     * 短信验证码
     */
    private String verifyCode;
    private String password;

    private ImageView callIcon;
    private ImageView eyeIcon;
    private ImageView validationIcon;

    private EditText verCodeEdit;
    private EditText pwdEdit;

    /**
     * The same value is passed to both the code request and the password request.
     */
    private int type = 2;
    /**
     * 1 means the password is masked and 0 means it is shown; the eye icon toggles between them.
     */
    private int passwordVisible = 1;
    /**
     * Set only when a code request succeeds; updateCommitState keeps the commit button disabled
     * while it is false.
     */
    private boolean codeSent = false;
    /**
     * Seconds left before another code can be requested; the handler decrements it and puts it
     * back to 60 once it drops below zero.
     */
    private int countdown = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pwd_setting);
        initViews();
    }

    @Override
    protected void onStart() {
        started = false;
        super.onStart();
    }

    /**
     * Binds the views and wires listeners; must run after setContentView, since every lookup
     * searches that layout.
     */
    public void initViews() {
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        commitButton = (Button) findViewById(R.id.btn_commit);
        telText = (TextView) findViewById(R.id.tv_telno);
        callIcon = (ImageView) findViewById(R.id.img_call);
        validationIcon = (ImageView) findViewById(R.id.img_validation);
        eyeIcon = (ImageView) findViewById(R.id.img_eye);
        verCodeEdit = (EditText) findViewById(R.id.et_vercode);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        getCodeButton = (Button) findViewById(R.id.btn_getCode);
        // The displayed number is also what both API requests send, read back from this view.
        telText.setText(UserPreferences.getLoginTel());
        cancelButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        eyeIcon.setOnClickListener(this);
        pwdEdit.setOnFocusChangeListener(this);
        verCodeEdit.setOnFocusChangeListener(this);
        verCodeEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // verifyCode and password stay null until their field first changes, so
                // updateCommitState does nothing before both have been edited at least once.
                verifyCode = s.toString();
                updateCommitState();
            }
        });

        pwdEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                password = s.toString();
                updateCommitState();
                // Moves the cursor to the end after every edit; setting the selection does not
                // change the text, so the watcher is not re-entered.
                pwdEdit.setSelection(pwdEdit.getText().length());
            }
        });

        // Touch listeners only recolour button text while pressed; the click still reaches onClick
        // because onTouch returns false.
        commitButton.setOnTouchListener(this);
        getCodeButton.setOnTouchListener(this);
        cancelButton.setOnTouchListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks so the handler stops posting delayed messages once the
        // screen is gone.
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_getCode://获取验证码
                showConfirmDialog();
                break;
            case R.id.btn_cancel://返回
                finish();
                break;
            case R.id.btn_commit://确定
                // Needs a non-empty code, then a password of 8 to 16 characters: with 7 characters
                // the tip is shown and nothing is sent; with 12 the request goes out.
                if (verifyCode.length() > 0) {
                    if (password.length() > 7 && password.length() < 17) {
                        submitPassword();
                    } else {
                        showTip("请输入8-16位的密码");
                    }
                }
                break;
            case R.id.img_eye://显示密码
                // Swapping the transformation method switches between masked and plain text
                // without touching the typed password.
                if (passwordVisible == 1) {
                    //如果选中，显示密码
                    eyeIcon.setImageResource(R.mipmap.login_icon_eyes_s);
                    pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisible = 0;
                } else {
                    //否则隐藏密码
                    eyeIcon.setImageResource(R.mipmap.login_icon_eyes_n);
                    passwordVisible = 1;
                    pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;

            default:
                break;
        }
    }


    //EditText焦点更改事件
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Swaps each field's leading icon to its focused or unfocused image as focus moves.
        switch (view.getId()) {
            case R.id.et_vercode:
                if (hasFocus) {
                    callIcon.setImageResource(R.mipmap.login_icon_call_s_2);
                } else {
                    callIcon.setImageResource(R.mipmap.login_icon_call_s);
                }
                break;
            case R.id.et_pwd:
                if (hasFocus) {
                    validationIcon.setImageResource(R.mipmap.login_icon_validation_s);
                } else {
                    validationIcon.setImageResource(R.mipmap.login_icon_validation_n);
                }
                break;
        }
    }

    // Ticks the resend countdown on the get-code button once per second
    private static class CountdownHandler extends Handler {
        /**
         * Held weakly so a pending delayed message does not keep a finished activity in memory; a
         * cleared reference makes the tick do nothing.
         */
        WeakReference<Activity> activityRef;

        private CountdownHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UserPwdSettingActivity activity = (UserPwdSettingActivity) activityRef.get();
            if (activity != null) {
                // Decrements before checking, so the first tick shows 59: ticks one second apart
                // show 59 down to 0, and the tick after 0 takes the count to -1, re-enables the
                // button and resets it to 60, about 60 seconds in all.
                activity.countdown--;
                if (msg.what == 1 && activity.countdown >= 0) {
                    activity.getCodeButton.setText(activity.countdown + " 秒");
                    activity.getCodeButton.setTextColor(activity.getResources().getColor(R.color.txt_color_ADADAD));
                    activity.getCodeButton.setEnabled(false);
                    // Each visible tick schedules the next one a second later; no further tick is
                    // queued once the count goes negative.
                    activity.countdownHandler.sendEmptyMessageDelayed(1,1000L);
                }
                if (activity.countdown < 0) {
                    activity.getCodeButton.setText("获取验证码");
                    activity.getCodeButton.setTextColor(activity.getResources().getColor(R.color.txt_color_794CFF));
                    activity.getCodeButton.setEnabled(true);
                    activity.countdown = 60;

                }
            }
        }
    }

    /**
     * Created during construction with this activity; handleMessage reads and writes the
     * activity's fields directly on the main thread.
     */
    private CountdownHandler countdownHandler = new CountdownHandler(this);

    /**
     * Shows a loading indicator until the request reports back; an error leaves codeSent unchanged
     * and shows the server message.
     */
    private void requestVerifyCode() {
        showLoading("");
        UserApi.requestVerCode(telText.getText().toString(), type, 0, new ApiCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                dismissLoading();
                codeSent = true;
                guid = json.getAsJsonPrimitive("guid").getAsString();
                // Message 1 starts the countdown chain in CountdownHandler.
                countdownHandler.sendEmptyMessage(1);
            }

            @Override
            public void onError(ApiResult apiResult) {
                dismissLoading();
                showTip(apiResult.getMessage());
            }
        });
    }

    /**
     * Sends the phone number, the typed code, the guid from requestVerifyCode and the new password
     * in one request; an error keeps the screen open with the message shown.
     */
    private void submitPassword() {
        showLoading("");
        UserApi.setPassword(telText.getText().toString(), verifyCode, type, guid, password, new ApiCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                dismissLoading();
                // Only a successful change replaces the stored login password.
                UserPreferences.setLoginPwd(password);
                showToast("密码修改成功");
                finish();
            }

            @Override
            public void onError(ApiResult apiResult) {
                dismissLoading();
                showTip(apiResult.getMessage());
            }
        });
    }

    /**
     * Enables the commit button only when both fields are non-empty and a code has been sent;
     * until both fields have been edited once it leaves the button as it is.
     */
    public void updateCommitState() {
        if (verifyCode != null && password != null) {
            if (verifyCode.length() > 0 && password.length() > 0 && codeSent) {
                commitButton.setEnabled(true);
                commitButton.setTextColor(getResources().getColor(R.color.txt_color_794CFF));
            } else {
                commitButton.setEnabled(false);
                commitButton.setTextColor(getResources().getColor(R.color.txt_color_4B4B4B));
            }
        }

    }

    /**
     * Called when a touch event is dispatched to a view. This allows listeners to
     * get a chance to respond before the target view.
     *
     * @param view  The view the touch event has been dispatched to.
     * @param event The MotionEvent object containing full information about
     *              the event.
     * @return True if the listener has consumed the event, false otherwise.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Pressing greys the button text and lifting restores the accent colour; the cast assumes
        // only Buttons are registered here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((Button) view).setTextColor(getResources().getColor(R.color.txt_color_ADADAD));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            ((Button) view).setTextColor(getResources().getColor(R.color.txt_color_794CFF));
        }
        return false;
    }

    public void showTip(String message) {
        showIosDialog(message, null);
    }

    public void showConfirmDialog() {
        // Spaces are inserted at index 7 first so index 3 is still unshifted: 12345678901 becomes
        // 1234567 8901 and then 123 4567 8901. The number needs at least 7 characters or insert
        // throws.
        StringBuilder builder = new StringBuilder(UserPreferences.getLoginTel());
        confirmDialog = new DefaultDialog(this);
        confirmDialog.setTitle("确认手机号")
                .setContent("我们将发送验证码短信到这个号码：")
                .setSecondContent("+86 " + builder.insert(7, " ").insert(3, " "))
                .setListener(new DefaultDialog.OnDefaultChoiceListener() {
                    @Override
                    public void onCancel() {
                        confirmDialog.dismiss();
                    }

                    @Override
                    public void onConfirm() {
                        requestVerifyCode();
                    }
                })
                .show();

    }
    /**
     * Reassigned on each tap of the get-code button; the cancel listener dismisses whichever
     * dialog is current.
     */
    private DefaultDialog confirmDialog;
}

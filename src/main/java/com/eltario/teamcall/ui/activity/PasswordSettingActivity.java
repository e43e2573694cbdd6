/*
 * Sets a new password for the phone number and guid that arrive in the starting intent. Two text
 * watchers copy the password and confirmation into fields and turn the commit button on once both
 * are non-empty. commitPassword checks the length and that the two entries match before calling
 * UserApi.setNewPassword. On success it starts LoginActivity with "fromPwdSetting" set to 1 and
 * the phone number, which LoginActivity uses to pre-fill its phone field and clear the password.
 */
package com.eltario.teamcall.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.ui.listener.SimpleTextWatcher;
import com.eltario.teamcall.ui.base.BasicActivity;

public class PasswordSettingActivity extends BasicActivity implements View.OnClickListener, View.OnFocusChangeListener {


    private ImageView pwdIcon;
    private ImageView pwdSureIcon;
    private ImageView eyesIcon;
    private ImageView eyesSureIcon;
    private Button commitButton;
    //密码
    private EditText pwdEdit;
    private EditText pwdSureEdit;

    /**
     * The two flags use different values for masked, 1 here and 2 below, while 0 means shown. Each
     * eye toggle compares against its own value.
     */
    private int pwdVisible = 1; // 密码默认不可见
    private int pwdSureVisible = 2; // 确认密码默认不可见

    //密码
    private String pwd;
    private String pwdSure;

    //电话
    private String telno;
    // guid
    private String guid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwdsetting);

        initViews();
        readIntent();
    }

    @Override
    protected void onStart() {
        started = false;
        super.onStart();
    }

    // 读取传入的手机号和 guid
    private void readIntent() {
        Intent intent = getIntent();
        telno = intent.getStringExtra("telno");
        guid = intent.getStringExtra("guid");
    }

    public void initViews() {

        pwdIcon = (ImageView) findViewById(R.id.img_password);
        pwdSureIcon = (ImageView) findViewById(R.id.img_password_sure);
        eyesIcon = (ImageView) findViewById(R.id.img_eyes);
        eyesSureIcon = (ImageView) findViewById(R.id.img_eyes_sure);
        commitButton = (Button) findViewById(R.id.btn_commit);
        //密码
        pwdEdit = (EditText) findViewById(R.id.et_password);
        pwdSureEdit = (EditText) findViewById(R.id.et_password_sure);

        // 设置事件监听
        eyesIcon.setOnClickListener(this);
        eyesSureIcon.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        pwdEdit.setOnFocusChangeListener(this);
        pwdSureEdit.setOnFocusChangeListener(this);

        // 文本监听
        pwdEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps pwd in step with the field, updates the button and keeps the cursor at the
                // end. The confirmation watcher below does the same for pwdSure.
                pwd = pwdEdit.getText().toString();
                updateCommitButton();
                pwdEdit.setSelection(pwdEdit.getText().length());
            }
        });

        pwdSureEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                pwdSure = pwdSureEdit.getText().toString();
                updateCommitButton();
                pwdSureEdit.setSelection(pwdSureEdit.getText().length());
            }
        });

        //设置按钮触动事件
        commitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    commitButton.setBackgroundResource(R.mipmap.btn_blue_n);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    commitButton.setBackgroundResource(R.mipmap.btn_blue_s);
                }
                return false;
            }
        });


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.img_eyes: // 密码可见与不可见switch
                // Switching the transformation method shows or masks the same text. The icon and
                // flag record the current mode.
                if (pwdVisible == 1) {
                    eyesIcon.setImageResource(R.mipmap.login_icon_eyes_s);
                    pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    pwdVisible = 0;
                } else {
                    eyesIcon.setImageResource(R.mipmap.login_icon_eyes_n);
                    pwdVisible = 1;
                    pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.img_eyes_sure: // 确认密码可见与不可见switch
                if (pwdSureVisible == 2) {
                    eyesSureIcon.setImageResource(R.mipmap.login_icon_eyes_s);
                    pwdSureEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    pwdSureVisible = 0;
                } else {
                    eyesSureIcon.setImageResource(R.mipmap.login_icon_eyes_n);
                    pwdSureVisible = 2;
                    pwdSureEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.btn_commit: // 对密码的验证  提交密码更改
                commitPassword();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.et_password:
                if (hasFocus) {
                    pwdIcon.setImageResource(R.mipmap.login_icon_password_s);
                } else {
                    pwdIcon.setImageResource(R.mipmap.login_icon_password_n);
                }
                break;
            case R.id.et_password_sure:
                if (hasFocus) {
                    pwdSureIcon.setImageResource(R.mipmap.login_icon_password_s);
                } else {
                    pwdSureIcon.setImageResource(R.mipmap.login_icon_password_n);
                }
                break;
        }
    }

    private void commitPassword() {
        // If either field has never been edited, a commit does nothing and shows no tip.
        if (pwd != null && pwdSure != null) {
            //对密码的简单验证(密码长度8-16位)
            if (pwd.length() < 8 || pwd.length() > 16) {
                showTip("请输入8-16位的密码");
            } else if (!pwd.equals(pwdSure)) {
                showTip("两次密码输入不一致");
            } else {
                showLoading("");
                // 后台调接口
                UserApi.setNewPassword(telno, guid, pwd, new ApiCallback<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject obj) {
                        dismissLoading();
                        showToast("密码设置成功，请重新登录");

                        // 跳转登录界面
                        Intent in = new Intent(PasswordSettingActivity.this, LoginActivity.class);
                        in.putExtra("fromPwdSetting", 1);
                        in.putExtra("telno", telno);
                        startActivity(in);
                    }

                    @Override
                    public void onError(ApiResult result) {
                        dismissLoading();
                        // On failure the typed passwords stay in place and the server's message is
                        // shown in a dialog.
                        showTip(result.getMessage());
                    }
                });
            }
        }
    }

    public void updateCommitButton() {
        // The button is on only when both entries are non-empty. While either is still null, the
        // button keeps its layout state.
        if (pwd != null && pwdSure != null) {
            if (pwd.length() > 0 && pwdSure.length() > 0) {
                commitButton.setBackgroundResource(R.mipmap.btn_blue_s);
                commitButton.setEnabled(true);
            } else {
                commitButton.setBackgroundResource(R.mipmap.btn_blue_n);
                commitButton.setEnabled(false);
            }
        }
    }

    // 对话框提示信息
    public void showTip(String tip) {
        // Shows the message in a dialog with no second argument, for both validation and server
        // errors.
        showIosDialog(tip, null);
    }

}

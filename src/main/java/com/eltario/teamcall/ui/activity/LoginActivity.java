/*
 * Runs the login screen: it collects a phone number and password, checks them, signs in through
 * UserApi.login and then sends the user on. Two text watchers copy the fields into telno and pwd
 * and turn the login button on once both are non-empty. A successful login saves the session and
 * user details in UserPreferences, reloads caches, starts background services, and then either
 * just finishes or opens TabNavActivity, depending on UserPreferences.isLoginTag(). When an
 * existing instance gets a new intent carrying fromPwdSetting and telno, onNewIntent stores them
 * and the next onResume applies them once. The same login-tag flag decides whether Back only
 * finishes this screen or broadcasts "app.exit".
 */
package com.eltario.teamcall.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltario.android.utils.RegexUtils;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.callrecord.service.CallRecordApi;
import com.eltario.teamcall.bussiness.user.kernel.BalanceService;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.listener.SimpleTextWatcher;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.cache.GroupCache;
import com.eltario.teamcall.ui.cache.PreAlarmCache;
import com.eltario.teamcall.ui.service.GetRegisterUserService;

public class LoginActivity extends BasicActivity implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener {

    private EditText telEdit; // 电话号码
    private EditText pwdEdit; // 密码

    private Button registButton; // 跳转到注册
    private Button loginButton; // 登录按钮
    private Button forgetPwdButton;

    private ImageView callIcon; // call 图标
    private ImageView pwdIcon; // password 图标
    private ImageView eyesIcon; // 密码可见 图标
    private ImageView delIcon; // 删除图标

    /**
     * The two text watchers keep these in step with the edit texts. pwd stays null until the
     * password field first changes, so updateLoginButton checks both for null before reading their
     * lengths.
     */
    private String telno, pwd; // 输入的手机号码 密码

    /**
     * 1 means the password is masked and 0 means it is shown. Each tap on the eye icon in onClick
     * flips between the two.
     */
    private int eyesVisible = 1; // 1 为密码隐藏

    /**
     * Set from the "fromPwdSetting" extra in onNewIntent. A value of 1 makes onResume load
     * pendingTelno into the phone field and clear the password.
     */
    private int fromPwdSetting = 0;// 是否从设置密码界面跳转而来

    /**
     * Phone number from the newest intent. onResume copies it into the field only while
     * fromPwdSetting is 1.
     */
    private String pendingTelno;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        started = false;

        // 初始化登录界面
        initViews();

    }

    @Override
    protected void onStart() {
        started = false;
        super.onStart();
    }

    // 存储值
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // The typed values are saved under the keys "telno" and "pwd". onRestoreInstanceState puts
        // them back into the edit texts.
        outState.putString("telno", telno);
        outState.putString("pwd", pwd);
    }

    // 读取值
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        if (savedInstanceState != null) {
            // setText fires the text watchers, so telno, pwd, the clear icon and the button state
            // are all refreshed from the restored text.
            telEdit.setText(savedInstanceState.getString("telno"));
            pwdEdit.setText(savedInstanceState.getString("pwd"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fromPwdSetting == 1) {
            telEdit.setText(pendingTelno);
            pwdEdit.setText("");
            // Once only: a later resume keeps what the user typed.
            fromPwdSetting = 0;

        }
        // A view holds only one focus listener, so setting it on every resume replaces the old one
        // instead of stacking copies.
        telEdit.setOnFocusChangeListener(this);
        pwdEdit.setOnFocusChangeListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this intent and not the one
        // that created the activity.
        setIntent(intent);
        // When the extras are absent these read as 0 and null, so onResume leaves the fields alone
        // for intents that do not come from password setting.
        fromPwdSetting = intent.getIntExtra("fromPwdSetting", 0);
        pendingTelno = intent.getStringExtra("telno");
    }

    // 初始化views
    public void initViews() {

        telEdit = (EditText) findViewById(R.id.et_tel);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);

        callIcon = (ImageView) findViewById(R.id.img_call);
        pwdIcon = (ImageView) findViewById(R.id.img_password);
        eyesIcon = (ImageView) findViewById(R.id.img_eyes);
        delIcon = (ImageView) findViewById(R.id.img_del);

        loginButton = (Button) findViewById(R.id.btn_login);
        registButton = (Button) findViewById(R.id.btn_toRegist);
        forgetPwdButton = (Button) findViewById(R.id.btn_forgetPwd);

        // 填入上次登录的手机号
        if(!UserPreferences.getLastLoginTel().isEmpty()) {
            telEdit.setText(UserPreferences.getLastLoginTel());
            telEdit.setSelection(telEdit.getText().length());
        }

        // Seeds telno by hand because the phone watcher is attached further down, so the setText
        // above did not reach it.
        telno = telEdit.getText().toString();

        // 设置事件监听
        loginButton.setOnClickListener(this);
        registButton.setOnClickListener(this);
        forgetPwdButton.setOnClickListener(this);
        eyesIcon.setOnClickListener(this);
        delIcon.setOnClickListener(this);

        // 文本监听
        telEdit.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                telno = telEdit.getText().toString();
                if (telno.length() > 0) {
                    delIcon.setVisibility(View.VISIBLE);
                } else {
                    delIcon.setVisibility(View.GONE);
                }
                updateLoginButton();
                telEdit.setSelection(telEdit.getText().length());
            }
        });

        pwdEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                pwd = pwdEdit.getText().toString();
                updateLoginButton();
                pwdEdit.setSelection(pwdEdit.getText().length());
            }
        });

        // These touch listeners only change how the buttons look. onTouch returns false, so the
        // click still reaches onClick.
        registButton.setOnTouchListener(this);
        forgetPwdButton.setOnTouchListener(this);
        loginButton.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_login: // 登录
                // The number must pass RegexUtils.isAtLeastSevenChars, and the password must be 8
                // to 16 characters long. For example, 7 or 17 characters shows the tip, while 8 or
                // 16 goes on to login.
                if (RegexUtils.isAtLeastSevenChars(telno)) {
                    if (pwd.length() > 7 && pwd.length() < 17) {
                        showLoading("登录中...");
                        login();
                    } else {
                        showTip("请输入8-16位的密码");
                    }
                } else {
                    showTip("请输入正确的手机号码");
                }
                break;
            // Both of these buttons open RegistActivity. They differ only in the "tag" extra: 1
            // from the register button and 2 from the forgot-password button.
            case R.id.btn_toRegist:
                Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
                intent.putExtra("tag", 1);
                startActivity(intent);
                break;
            case R.id.btn_forgetPwd:
                Intent intent1 = new Intent(LoginActivity.this, RegistActivity.class);
                intent1.putExtra("tag", 2);
                startActivity(intent1);
                break;
            case R.id.img_eyes: // 密码可见与隐藏切换
                // Switching the transformation method shows or masks the same text without
                // changing it, and eyesVisible records which mode is active.
                pwdEdit.setFocusable(true);
                if (eyesVisible == 1) {
                    eyesIcon.setImageResource(R.mipmap.login_icon_eyes_s);
                    pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    eyesVisible = 0;
                } else {
                    eyesIcon.setImageResource(R.mipmap.login_icon_eyes_n);
                    eyesVisible = 1;
                    pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.img_del:
                // Clearing the text fires the phone watcher, which hides delIcon and turns off the
                // login button.
                telEdit.setText("");
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            // The clear icon shows only while the phone field has focus and holds text. Losing
            // focus always hides it.
            case R.id.et_tel:// 焦点在当前控件上
                if (hasFocus) {
                    callIcon.setImageResource(R.mipmap.login_icon_call_s_2);
                    if (telno != null && telno.length() > 0) {
                        delIcon.setVisibility(View.VISIBLE);
                    } else {
                        delIcon.setVisibility(View.GONE);
                    }
                } else {
                    callIcon.setImageResource(R.mipmap.login_icon_call_s);
                    delIcon.setVisibility(View.GONE);
                }
                break;
            case R.id.et_pwd:
                if (hasFocus) {
                    pwdIcon.setImageResource(R.mipmap.login_icon_password_s);
                } else {
                    pwdIcon.setImageResource(R.mipmap.login_icon_password_n);
                }
                break;

        }
    }

    // 登录
    public void login() {

        // 获取session
        UserApi.login(0, telno, pwd, UserPreferences.getClientId(), "", 2,
                UserPreferences.getRouterType(), new ApiCallback<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject obj) {
                        // These five fields are read without checking that they are present.
                        // isdiffclient, below, is optional: it defaults to false when it is absent
                        // or JSON null.
                        long sessionID = obj.getAsJsonPrimitive("sessionid").getAsLong();
                        String name = obj.getAsJsonPrimitive("name").getAsString();
                        String userID = obj.getAsJsonPrimitive("userid").getAsString();
                        String userTEL = obj.getAsJsonPrimitive("telno").getAsString();
                        int sessionExpire = obj.getAsJsonPrimitive("sessionexpire").getAsInt();

                        boolean diffClient = false;
                        if (obj.has("isdiffclient") && !obj.get("isdiffclient").isJsonNull())
                            diffClient = obj.getAsJsonPrimitive("isdiffclient").getAsBoolean();

                        // Saves the session, identity, password, auth flag and login time. The
                        // number the server returns is saved as both the login and the last-login
                        // number, so initViews pre-fills it next time.
                        UserPreferences.setHttpSessionId(sessionID);
                        UserPreferences.setUserName(userTEL, name);
                        UserPreferences.setUserId(userID);

                        UserPreferences.setSessionExpire(sessionExpire);
                        UserPreferences.setLoginPwd(pwd);
                        UserPreferences.setAuth(true);
                        UserPreferences.setLastLoginTime(System.currentTimeMillis());

                        UserPreferences.setLoginTel(userTEL);
                        UserPreferences.setLastLoginTel(userTEL);

                        // 重新载入预警缓存
                        PreAlarmCache.reload();
                        // Any exception while loading app configs is caught and ignored, so the
                        // rest of the login steps still run.
                        try {
                            UserBootstrap.loadAppConfigs();
                        } catch (Exception ex) {
                        }

                        // When the server reports a different client, the call log is marked
                        // through CallRecordApi. Both outcomes of that call are ignored.
                        if (diffClient) {
                            CallRecordApi.markConfLogDiff(new ApiCallback<JsonElement>() {
                                @Override
                                public void onSuccess(JsonElement obj) {
                                }

                                @Override
                                public void onError(ApiResult result) {
                                }
                            });
                        }

                        // 预加载群组
                        GroupCache.reload();

                        startService(new Intent(LoginActivity.this, GetRegisterUserService.class));

                        dismissLoading();
                        // With the login tag set, the flag is cleared and this screen only
                        // finishes. Otherwise TabNavActivity is launched first. The isFinishing
                        // checks skip finishing a screen that is already finishing.
                        if (UserPreferences.isLoginTag()) {
                            UserPreferences.setLoginTag(false);
                            if (!LoginActivity.this.isFinishing()) {
                                finish();
                            }
                        } else {
                            // 跳转到主界面
                            launchActivity(TabNavActivity.class);
                            if (!LoginActivity.this.isFinishing()) {
                                finish();
                            }
                        }

                        // This still runs after finish is requested, because finish does not stop
                        // the current callback. The service is started from the application
                        // context with an explicit action.
                        Intent balanceService = new Intent(getApplicationContext(),
                                BalanceService.class);
                        balanceService.setAction("com.eltario.balance.service");
                        startService(balanceService);

                    }

                    @Override
                    public void onError(ApiResult result) {
                        // On failure the fields are kept and the server's message is shown in a
                        // dialog.
                        dismissLoading();
                        showTip(result.getMessage());
                    }
                });
    }

    /**
     * The button is on only when both fields are non-empty. While either value is still null, the
     * button keeps whatever state the layout gave it.
     */
    private void updateLoginButton() {
        if (pwd != null && telno != null) {
            if (pwd.length() > 0 && telno.length() > 0) {
                loginButton.setBackgroundResource(R.mipmap.btn_blue_s);
                loginButton.setEnabled(true);
            } else {
                loginButton.setBackgroundResource(R.mipmap.btn_blue_n);
                loginButton.setEnabled(false);
            }
        }
    }

    /**
     * On press, the login background switches to btn_blue_n and goes back to btn_blue_s on
     * release. The other two buttons change their text colour instead.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.btn_login:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    loginButton.setBackgroundResource(R.mipmap.btn_blue_n);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    loginButton.setBackgroundResource(R.mipmap.btn_blue_s);
                }
                break;
            case R.id.btn_toRegist:
            case R.id.btn_forgetPwd:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((Button) v).setTextColor(getResources().getColor(R.color.txt_color_ADADAD));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((Button) v).setTextColor(getResources().getColor(R.color.txt_color_794CFF));
                }
                break;
        }

        return false;
    }

    // 提示
    private void showTip(String tip) {
        showIosDialog(tip, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the login tag set, Back closes only this screen. Otherwise it broadcasts
        // "app.exit". Returning true in both cases keeps the default Back handling from also
        // running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (UserPreferences.isLoginTag()) {
                if (!LoginActivity.this.isFinishing()) {
                    finish();
                }
            } else {
                sendBroadcast(new Intent("app.exit"));
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

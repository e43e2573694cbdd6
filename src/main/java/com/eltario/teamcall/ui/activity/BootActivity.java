/*
 * Boot screen that runs one-time startup work off the main thread and then sends the user on.
 * onCreate does one of two things: it closes a copy that was only brought back to the front, or it
 * shows the layout, reads the notification flag and calls initSdk. initSdk runs the startup steps
 * on an RxJava io thread, pads the total time to at least 300 ms and calls navigateNext.
 * navigateNext also runs when any startup step throws. It picks the next screen from fromNotify,
 * the first-launch flag and the stored login state, then finishes this activity.
 */
package com.eltario.teamcall.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Window;

import com.eltario.android.utils.LogUtil;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.absprotocol.OnResultCallback;
import com.eltario.teamcall.bussiness.user.kernel.BalanceService;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.phonelocation.PhoneLocationDb;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.base.BasicApp;
import com.eltario.teamcall.ui.cache.ConfCache;
import com.eltario.teamcall.ui.cache.MetaCache;
import com.eltario.teamcall.ui.cache.PreAlarmCache;
import com.eltario.teamcall.ui.prefs.AppPrefs;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class BootActivity extends BasicActivity {
    /**
     * Set from the "isFromNotify" extra, which is false when absent. When true, navigateNext skips
     * the first-launch and login checks and goes straight to the tab screen.
     */
    private boolean fromNotify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called before the brought-to-front check, so it runs on every launch, including launches
        // that finish at once.
        UserPreferences.markFatalSdk();

        started = false;
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // A launch that only brings an existing task to the front finishes here, without setting a
        // layout or running initSdk, so this instance does no startup work.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            if (!isFinishing())
                finish();
        } else {
            setContentView(R.layout.activity_boot_layout);
            fromNotify = getIntent().getBooleanExtra("isFromNotify", false);
            initSdk();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = false;
    }

    /**
     * 初始化SDK
     */
    private void initSdk() {
        // Observable.just emits a single true on the io scheduler, so runInitSdk runs once off the
        // main thread; no decision depends on the emitted value.
        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        runInitSdk(aBoolean);
                    }

                    public void runInitSdk(Boolean isInit) {
                        LogUtil.error("------------------------------------------------初始化SDK，开始-------------------------------------------------");
                        long startTime = System.currentTimeMillis();
                        // The steps run in a fixed order: asset database copy, bootstrap reset,
                        // balance service start, config load, login, then the three cache reloads.
                        PhoneLocationDb.copyDatabaseFromAssets(BasicApp.appContext);
                        UserBootstrap.reset();
                        Intent intent = new Intent(getApplicationContext(), BalanceService.class);
                        intent.setAction("com.eltario.balance.service");
                        startService(intent);
                        UserBootstrap.loadAppConfigs();
                        UserBootstrap.login(new OnResultCallback<Boolean>() {
                            @Override
                            public void accept(Boolean isInit) {
                                LogUtil.debug("------------------------Http自动登录成功---------------------------------");
                            }

                            @Override
                            public void fail(String message) {
                                // A failed auto-login wipes the auth flag, both session ids and
                                // the saved password, user id and phone. A later isAuth check in
                                // navigateNext then falls through to the login screen, unless the
                                // login tag is set.
                                UserPreferences.setAuth(false);
                                UserPreferences.setHttpSessionId(0L);
                                UserPreferences.setTcpSessionId(0L);
                                UserPreferences.setLoginPwd("");
                                UserPreferences.setUserId("");
                                UserPreferences.setLoginTel("");
                                LogUtil.error("------------------------Http自动登录失败，登录失败---------------------------------");

                            }

                            // A thrown login error leaves the stored credentials untouched.
                            @Override
                            public void error(Throwable error) {

                            }
                        });
                        ConfCache.reload();
                        MetaCache.reload();
                        PreAlarmCache.reload();
                        long endTime = System.currentTimeMillis();
                        LogUtil.error("------------------------------------------------初始化SDK，结束,耗时" + String.valueOf(endTime - startTime) + "毫秒-------------------------------------------------");

                        // Keeps the boot screen up for at least 300 ms. A run of 120 ms sleeps 180
                        // ms; a run of 300 ms or more does not sleep.
                        if (endTime - startTime < 300) {
                            SystemClock.sleep(300 - (endTime - startTime));
                        }
                        navigateNext();
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onInitError(throwable);

                    }

                    // Any exception from the startup steps lands here and still moves on to the
                    // next screen, skipping the 300 ms padding.
                    public void onInitError(Throwable error) {
                        navigateNext();
                    }
                });
    }

    private void navigateNext() {
        // A launch from a notification always opens the tab screen with isFromNotify set, even on
        // first launch or when logged out.
        if (fromNotify) {
            post(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isFromNotify", true);
                    launchActivity(TabNavActivity.class, bundle);
                    // Every branch finishes this activity after launching, so back does not return
                    // to the boot screen.
                    if (!isFinishing()) {
                        finish();
                    }
                }
            });
            return;
        }
        if (!AppPrefs.isFirstLaunch()) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Either the login tag or the auth flag is enough for the tab screen; the
                    // login screen opens only when both are false.
                    if (UserPreferences.isLoginTag()) {
                        launchActivity(TabNavActivity.class);
                    } else {
                        if (UserPreferences.isAuth()) {
                            launchActivity(TabNavActivity.class);
                        } else {
                            launchActivity(LoginActivity.class);
                        }
                    }
                    if (!isFinishing()) {
                        finish();
                    }
                }
            });
        } else {
            // A first launch shows the guide screen, whatever the login state.
            post(new Runnable() {
                @Override
                public void run() {
                    launchActivity(GuideActivity.class);
                    if (!isFinishing()) {
                        finish();
                    }
                }
            });
        }
    }
}

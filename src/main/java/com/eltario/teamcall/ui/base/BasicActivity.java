/*
 * Base activity that adds a Handler, keyboard hiding on taps outside a text field, toasts, a
 * per-class loading dialog and two broadcast receivers. onCreate registers both receivers and
 * onDestroy unregisters them and clears the handler. The exit receiver finishes the activity on
 * "app.exit", which CrashHandler sends. The session receiver reacts to an expired session or login
 * error by retrying login on an io thread. If that retry fails, it clears stored credentials,
 * blocks navigation and shows a confirm dialog whose button clears caches and opens LoginActivity.
 * The started and resumed flags decide which of these steps may run.
 */
package com.eltario.teamcall.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.eltario.teamcall.bussiness.absprotocol.OnResultCallback;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.activity.LoginActivity;
import com.eltario.teamcall.ui.cache.ConfCache;
import com.eltario.teamcall.ui.cache.GroupCache;
import com.eltario.teamcall.ui.dialogs.ConfirmDialogFragment2;
import com.eltario.teamcall.ui.dialogs.SingleMessageDialogFragment;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

public abstract class BasicActivity extends AppCompatActivity {

    private SingleMessageDialogFragment loadingDialog;

    private float upY;

    private float downY;

    /**
     * False from a failed re-login until the confirm button is tapped; while false, both
     * launchActivity overloads return without starting anything.
     */
    private boolean navigable = true;

    public Handler handler = null;

    /**
     * Set in onStart and onResume and cleared in onPause, so after the first pause it tracks
     * whether the activity is in the foreground; the session-failure path acts only while it is
     * true.
     */
    public boolean started = true;

    public boolean resumed = false;

    //当前页面已经注销
    private boolean logoutInProgress = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        // CrashHandler broadcasts this action before ending the process, so every activity still
        // registered finishes.
        registerReceiver(exitReceiver, new IntentFilter("app.exit"));

        IntentFilter sessionFilter = new IntentFilter();
        sessionFilter.addAction("action.tc.session.expired");
        sessionFilter.addAction("action.tc.login.err");
        // A null scheduler makes onReceive run on the main thread.
        registerReceiver(sessionReceiver, sessionFilter, null, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.started = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.started = true;
        this.resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.started = false;
        this.resumed = false;
        this.dismissLoading();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * One lock per activity instance, so it only orders this activity's receiver calls; the login
     * itself runs later on an io thread, after the lock is released.
     */
    private final Object receiverLock = new Object();

    BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().contentEquals("action.tc.session.expired")
                    || intent.getAction().contentEquals("action.tc.login.err")) {
                synchronized (receiverLock) {
                    // Nothing is started while UserPreferences.isLoginTag() is true.
                    if (!UserPreferences.isLoginTag()) {
                        Observable
                                .<Boolean>just(true)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .subscribe(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) throws Exception {
                                        UserPreferences.setLastLoginTime(0);
                                        UserBootstrap.login(new OnResultCallback<Boolean>() {
                                            @Override
                                            public void accept(Boolean b) {

                                            }

                                            @Override
                                            public void fail(final String message) {
                                                // showIosDialog posts through the handler, so the
                                                // dialog is built on the main thread whatever thread
                                                // calls fail. Because logoutInProgress is never
                                                // reset here, only the first failure in this
                                                // instance does anything.
                                                if (!logoutInProgress && started) {
                                                    navigable = false;
                                                    logoutInProgress = true;

                                                    // Credentials are wiped before the dialog appears,
                                                    // so they are gone even if the button is never
                                                    // tapped.
                                                    UserPreferences.setAuth(false);
                                                    UserPreferences.setHttpSessionId(0);
                                                    UserPreferences.setTcpSessionId(0);
                                                    UserPreferences.setLoginPwd("");
                                                    UserPreferences.setUserId("");
                                                    UserPreferences.setLoginTel("");

                                                    // The dialog is shown only if the activity is
                                                    // resumed when the posted task runs; otherwise none
                                                    // appears and navigable stays false.
                                                    showIosDialog(message, new ConfirmDialogFragment2.ButtonClickListener() {
                                                        @Override
                                                        public void onClick(View view) {

                                                            // Exceptions while clearing the caches are swallowed
                                                            // so that the navigation below still happens.
                                                            try {
                                                                ConfCache.confKeys.clear();
                                                                ConfCache.confEntities.clear();
                                                                GroupCache.groupsById.clear();
                                                                GroupCache.groups.clear();
                                                            } catch (Exception e) {
                                                                //do nothing;
                                                            }

                                                            // Must be reset before launchActivity, which refuses
                                                            // to start anything while navigable is false.
                                                            navigable = true;

                                                            launchActivity(LoginActivity.class);

                                                            if (!isFinishing()) {
                                                                finish();
                                                            }
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void error(Throwable throwable) {
                                                //do nothing
                                            }
                                        });
                                    }
                                }, new Consumer<Throwable>() {
                                    // Swallows any error from the io chain so it never reaches
                                    // RxJava's global error handler.
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                    }
                                });
                    }
                }
            }
        }
    };

    BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().contentEquals("app.exit")) {
                if (!isFinishing()) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the two registrations in onCreate.
        unregisterReceiver(exitReceiver);
        unregisterReceiver(sessionReceiver);
        // Pending toasts and dialog tasks are dropped; later post calls do nothing because handler
        // is null.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Silently refuses while a session-failure dialog is pending, so the user cannot leave before
     * confirming.
     */
    protected void launchActivity(Class<?> activity, Bundle extras) {
        if (!navigable) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, activity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    protected void launchActivity(Class<?> activity) {
        if (!navigable) {
            return;
        }

        launchActivity(activity, null);
    }

    public Context getHostContext() {
        return BasicActivity.this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A press counts as a tap when its vertical travel is under 30 px: down at y=100 and up at
        // y=120 moves 20 px, a tap that may hide the keyboard; up at y=140 moves 40 px, treated as
        // a scroll, and the keyboard stays. Horizontal travel is not checked. The event always
        // reaches super afterwards.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            default:
                break;
            case MotionEvent.ACTION_UP:
                upY = ev.getY();
                if (Math.abs(upY - downY) < 30) {
                    View v = getCurrentFocus();
                    if (isOutsideEditText(v, ev)) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // v is non-null here because isOutsideEditText returns false for a null
                        // view.
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        v.clearFocus();
                    }
                }
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断 用户是否点击了 输入框 以外的区域
     *
     * @param v     ：输入框
     * @param event : 触摸事件
     * @return ：true 代表 不是点击 输入框区域， false 代表 点击 输入框 区域
     */
    private boolean isOutsideEditText(View v, MotionEvent event) {
        // Only a focused EditText can yield true; any other focused view, or none, leaves the
        // keyboard alone. The comparisons are strict, so a point on the border counts as outside:
        // left 0 and width 200 give right 200, and x = 200 is outside.
        if ((v != null) && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置 ：x代表左移、y代表顶移
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            //当 点击的像素点x<左移>，y<顶移>，x>右移，y>底移 位置时候，则不是点击输入框
            return !(event.getX() > left) || !(event.getX() < right)
                    || !(event.getY() > top) || !(event.getY() < bottom);
        }

        return false;
    }

    /**
     * The application context keeps the toast independent of this window; message must be
     * non-null, and messages with either fixed substring are dropped.
     */
    public void showToast(final String message) {

        if (message.contains("鉴权") || message.contains("设备")) {
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getHostContext().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same filtering as showToast, shown with LENGTH_LONG.
     */
    public void showLongToast(final String message) {
        if (message.contains("鉴权") || message.contains("设备")) {
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getHostContext().getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void post(Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    public void postDelayed(Runnable r, long delayMs) {
        if (handler != null) {
            handler.postDelayed(r, delayMs);
        }
    }

    /**
     * The tag adds the runtime subclass name, so for a subclass named MainActivity it is
     * "loadingMainActivity" and each activity class keeps its own dialog. Nothing is shown unless
     * resumed when the task runs, and a dialog already added keeps its old text.
     */
    public void showLoading(final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!resumed) {
                    return;
                }
                // A dismiss still pending is done first, so the tag finds what is shown now.
                BasicActivity.this.getFragmentManager().executePendingTransactions();
                loadingDialog = (SingleMessageDialogFragment) BasicActivity.this
                        .getFragmentManager()
                        .findFragmentByTag("loading" + BasicActivity.this.getClass().getSimpleName());
                if (loadingDialog == null) {
                    loadingDialog = SingleMessageDialogFragment.newInstance(message);
                } else if (loadingDialog.isAdded()) {
                    return;
                }
                loadingDialog.show(BasicActivity.this.getFragmentManager(), "loading" + BasicActivity.this.getClass().getSimpleName());
                // Added at once, so that a dismissLoading posted meanwhile finds it by its tag.
                BasicActivity.this.getFragmentManager().executePendingTransactions();
            }
        });
    }

    /**
     * Looks the dialog up by tag rather than trusting the field, so it also finds one added by an
     * earlier showLoading. onPause queues this call, and it may run after state is saved, so
     * dismissAllowingStateLoss is always used.
     */
    public void dismissLoading() {
        post(new Runnable() {
            @Override
            public void run() {
                loadingDialog = (SingleMessageDialogFragment) BasicActivity.this
                        .getFragmentManager()
                        .findFragmentByTag("loading" + BasicActivity.this.getClass().getSimpleName());
                if (loadingDialog != null) {
                    loadingDialog.dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Checks resumed only when the posted task runs; a dialog requested while paused is dropped
     * without notice.
     */
    public void showIosDialog(final String message, final ConfirmDialogFragment2.ButtonClickListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (resumed) {
                    ConfirmDialogFragment2
                            .newInstance(message)
                            .setListener(listener)
                            .show(getFragmentManager(), "ios_style_dialog");
                }
            }
        });
    }

    public void closeActivity() {
        if (!this.isFinishing()) {
            finish();
        }
    }
}

/*
 * Process-wide handler for uncaught exceptions on any thread. init stores the context and replaces
 * the default handler. On a crash it logs the throwable, broadcasts "app.exit" so BasicActivity
 * instances finish, then ends the process.
 */
package com.eltario.teamcall.ui.base;

import android.content.Context;
import android.content.Intent;

import com.eltario.android.utils.LogUtil;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context appContext;


    /**
     * The JVM creates INSTANCE only when getInstance first loads this holder class, and class
     * loading makes that creation thread-safe.
     */
    private static final class SingletonHolder {
        private static final CrashHandler INSTANCE = new CrashHandler();
    }


    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Must run before any crash, since uncaughtException uses appContext.
     */
    void init(Context appContext) {
        this.appContext = appContext;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        LogUtil.error(e);

        appContext.sendBroadcast(new Intent("app.exit"));
        System.exit(1);//非0代表不正常退出
        // Runs only if System.exit returns.
        android.os.Process.killProcess(android.os.Process.myPid());

    }
}

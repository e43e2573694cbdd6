/*
 * Application subclass that, at process start, keeps itself in a static context and sets up shared
 * services in order: utilities, the crash handler, preferences, the main database and a second DAO
 * database. The crash handler is installed before the later steps, so a failure in them goes
 * through it.
 */
package com.eltario.teamcall.ui.base;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.eltario.android.utils.AppContextUtils;
import com.eltario.teamcall.bussiness.http.AppContextHolder;
import com.eltario.teamcall.bussiness.db.DbInitializer;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.tpartdb.DaoMaster;
import com.eltario.teamcall.tpartdb.DaoSession;
import com.eltario.teamcall.ui.prefs.AppPrefs;

public class BasicApp extends Application {

    public static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        // 初始化AppContextUtils
        AppContextUtils.init(this);

        //设置未处理异常捕获
        CrashHandler.getInstance().init(this);

        AppPrefs.init(this);

        UserPreferences.initPreferences(this);

        // 初始化DB
        DbInitializer.init(this);

        AppContextHolder.setContext(this);

        // 初始化tpartdb
        initTpartDb();
    }

    private DaoSession tpartDb;

    /**
     * getWritableDatabase opens "test.db", creating or upgrading it through the helper, on the
     * main thread during onCreate.
     */
    private void initTpartDb() {

        DaoMaster.UpgradeOpenHelper tpartDbHelper = new DaoMaster.UpgradeOpenHelper(this, "test.db");
        SQLiteDatabase db = tpartDbHelper.getWritableDatabase();
        DaoMaster tpartDaoMaster = new DaoMaster(db);
        tpartDb = tpartDaoMaster.newSession();
    }

    /**
     * Returns null if called before onCreate has run initTpartDb.
     */
    public DaoSession getTpartDb() {
        return tpartDb;
    }

}

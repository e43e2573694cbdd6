/*
 * Builds and upgrades the local SQLite schema: a new database runs the create.sql asset and then
 * every upgrade step, while an existing one runs only the steps past its stored version.
 */
package com.eltario.teamcall.bussiness.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eltario.android.utils.LogUtil;

/**
 * Helper類， 執行SQL腳本,創建資料庫
 */

class DbHelper extends SQLiteOpenHelper {
	
  private Context appContext;
  
  DbHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, dbName, factory, version);
    // The application context is kept for opening the SQL asset in onCreate.
    appContext = context.getApplicationContext();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    //首次创建数据库
    LogUtil.error("--------------------正在执行创建数据库代码------------------------");
    // After the script, onUpgrade is called from 10001 to 11009 so a new database also gets the
    // 10310 and 11009 steps.
    SqlScriptExecutor.executeSqlScript(appContext, db, "create.sql");
    //创建完成后检查是否需要升级
    onUpgrade(db, 10001, 11009); //给个很小的老版本号和最新版本号
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    //升级
    LogUtil.error("--------------------正在执行升级数据库代码------------------------");
    // Each target i+1 from oldVersion+1 to newVersion is visited once; going from 10309 to 11009
    // runs addConfColumns at 10310 and then createConfPreAlarmTable at 11009, while 10310 to 11009
    // runs only the latter.
    for(int i = oldVersion;i+1<=newVersion;i++){
      switch (i+1) {
        case 10310:
          //升级至1.1版本所需的代码
          addConfColumns(db);
          LogUtil.error("--------------------1.1版本升级------------------------");
          break;
        case 11009:
          createConfPreAlarmTable(db);
          LogUtil.error("----1.1版本升级--//预约功能sql-------------------");
        default:
          break;
      }
    }
  }

  private void addConfColumns(SQLiteDatabase db){
    // ALTER TABLE ADD COLUMN fails if the column already exists, so this step must run only once
    // per database.
    db.execSQL("ALTER TABLE conf ADD COLUMN confsid VARCHAR");
    db.execSQL("ALTER TABLE conf ADD COLUMN confrecordurl VARCHAR");
  }

  private void createConfPreAlarmTable(SQLiteDatabase db) {
    db.execSQL(
        "create table if not exists \"conf_pre_alarm\" (\n" +
        "   \"key\"                    integer primary key  not null,\n" +
        "   \"tels\"                   varchar(256)         not null,\n" +
        "   \"pretime\"                integer              not null,\n" +
        "   \"theme\"                  nvarchar(128)        not null,\n" +
        "   \"user\"                   char(11)             not null,\n" +
        "   \"drawable\"               integer              not null constraint CKC_DRAWABLE_CONF_DETAIL check (\"drawable\" > 0),\n" +
        "   \"flag_expired\"           bit                  not null default 0,\n" +
        "   \"call_state\"             integer              not null default 0\n" +
        ");"
    );
  }
}

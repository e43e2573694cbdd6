/*
 * Queries, inserts, deletes and updates pre-alarm rows for a user via ResolverHolder's resolver,
 * where a row is identified by the pair of user and key. Failures are caught, printed and returned
 * as an empty array or false, never thrown.
 */
package com.eltario.teamcall.bussiness.db;

import android.database.Cursor;
import android.net.Uri;

import com.eltario.teamcall.bussiness.db.meta.ConfPreAlarmEntity;

public class ConfPreAlarmDb {

  /**
   * Returns every alarm of the user in the provider's default order, as no sort is given; a null
   * cursor, no rows or an exception give an empty array.
   */
  public static ConfPreAlarmEntity[] queryConfPreAlarms(String user) {
    Cursor c = null;
    try {
      c = ResolverHolder.resolver.query(
          Uri.parse("content://com.eltario.teamcall.db.pd/conf_pre_alarm/query")
          , null
          , "user = ? "
          , new String[] { user }
          , null);
      ConfPreAlarmEntity[] alarms = null;
      if (c != null) {
        int count = c.getCount();
        if (count > 0) {
          alarms = new ConfPreAlarmEntity[count];
          //key, tels, preTime, theme, user, drawable, flagExpired
          int keyColIndex = c.getColumnIndex("key");
          int telsColIndex = c.getColumnIndex("tels");
          int preTimeColIndex = c.getColumnIndex("pretime");
          int themeColIndex = c.getColumnIndex("theme");
          int userColIndex = c.getColumnIndex("user");
          int drawableColIndex = c.getColumnIndex("drawable");
          int flagExpiredColIndex = c.getColumnIndex("flag_expired");
          int callStateColIndex = c.getColumnIndex("call_state");

          for (int i = 0; i < count; i++) {
            c.moveToPosition(i);
            // The stored flag_expired integer becomes true only when it equals 1; 0 or any other
            // value reads as false.
            alarms[i] = ConfPreAlarmEntity.createEntity(
                c.getInt(keyColIndex)
                , c.getString(telsColIndex)
                , c.getLong(preTimeColIndex)
                , c.getString(themeColIndex)
                , c.getString(userColIndex)
                , c.getInt(drawableColIndex)
                , c.getInt(flagExpiredColIndex) == 1
            );
            // call_state is not a createEntity argument, so it is copied onto the entity
            // afterwards.
            alarms[i].callState = c.getInt(callStateColIndex);
          }

          return alarms;
        }
      }
      return new ConfPreAlarmEntity[]{};
    } catch (Exception e) {
      e.printStackTrace();

      return new ConfPreAlarmEntity[]{};
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  public static boolean insertConfPreAlarm(ConfPreAlarmEntity alarmEntity) {
    // Starts false, so only a non-null Uri from the insert makes this succeed; an exception leaves
    // it false.
    boolean result = false;
    try {
      Uri uri = ResolverHolder.resolver.insert(
          Uri.parse("content://com.eltario.teamcall.db.pd/conf_pre_alarm/insert")
          , ConfPreAlarmEntity.toContentValues(alarmEntity));
      if (uri != null) {
        result = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  public static boolean deleteConfPreAlarm(String user, int key) {
    boolean result = true;

    try {
      int count = ResolverHolder.resolver.delete(
          Uri.parse("content://com.eltario.teamcall.db.pd/conf_pre_alarm/delete")
          , "user=? and key=?"
          , new String[]{user, String.valueOf(key)});
      // Only a count of -1 or an exception means failure; deleting zero rows still returns true.
      if (count == -1) {
        result = false;
      }
    } catch (Exception e) {
      result = false;
      e.printStackTrace();
    }
    return result;
  }

  public static boolean updateConfPreAlarm(ConfPreAlarmEntity preAlarmEntity) {
    boolean result = true;

    try {
      // Matches the row by the entity's own user and key, so those two fields choose which row is
      // rewritten with all of the entity's values.
      int count = ResolverHolder.resolver.update(
          Uri.parse("content://com.eltario.teamcall.db.pd/conf_pre_alarm/update")
          , ConfPreAlarmEntity.toContentValues(preAlarmEntity)
          , "user=? and key=?"
          , new String[]{preAlarmEntity.user,String.valueOf(preAlarmEntity.key)});
      if(count == -1){
        result = false;
      }
    } catch (Exception e) {
      result = false;
      e.printStackTrace();
    }
    return result;
  }
}

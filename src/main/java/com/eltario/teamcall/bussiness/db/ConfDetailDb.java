/*
 * Reads, adds and removes conference detail rows for a user and conference through the content
 * provider held by ResolverHolder, so ResolverHolder.init must have run first. Each method catches
 * every exception, prints it and reports failure as an empty array or false instead of throwing.
 */
package com.eltario.teamcall.bussiness.db;

import android.database.Cursor;
import android.net.Uri;

import com.eltario.teamcall.bussiness.db.meta.ConfLogEntity;

public class ConfDetailDb {

  /**
   * Returns the rows matching both user and confId, sorted by position ascending; a null cursor,
   * zero rows or any exception all yield an empty array, never null.
   */
  public static ConfLogEntity[] queryConfDetails(String user, String confId) {
    Cursor c = null;
    try {
      c = ResolverHolder.resolver.query(
        Uri.parse("content://com.eltario.teamcall.db.pd/conf_detail/query")
        , null
        , "user = ?  and confid = ? "
        , new String[] { user,confId }
        , "position ASC ");
      ConfLogEntity[] confDetails = null;
      if(c != null) {
        int count = c.getCount();
        if(count > 0) {
          confDetails = new ConfLogEntity[count];
          // Column indexes are looked up once, before the loop, and reused for every row.
          int seqidColIndex = c.getColumnIndex("seqid");
          int telColIndex = c.getColumnIndex("tel");
          int stColIndex = c.getColumnIndex("st");
          int confLogDescColIndex = c.getColumnIndex("conflogdesc");
          int confidColIndex = c.getColumnIndex("confid");
          int userColIndex = c.getColumnIndex("user");
          int drawableColIndex = c.getColumnIndex("drawable");
          int positionColIndex = c.getColumnIndex("position");

          for (int i=0;i<count;i++) {
            // Positions run 0 to count-1, so three rows fill slots 0, 1 and 2 in ascending
            // position order.
            c.moveToPosition(i);
            confDetails[i]
              = ConfLogEntity.createEntity(c.getString(seqidColIndex)
              ,c.getString(telColIndex)
              ,c.getLong(stColIndex)
              ,c.getString(confLogDescColIndex)
              ,c.getString(confidColIndex)
              ,c.getString(userColIndex)
              ,c.getInt(drawableColIndex)
              ,c.getInt(positionColIndex));
          }
          
          return confDetails;
        }
      }
      return new ConfLogEntity[]{};
    } catch (Exception e) {
      e.printStackTrace();
      
      return new ConfLogEntity[]{};
    } finally {
      // The cursor is closed on every path, including the early return of the filled array.
      if (c != null) {
        c.close();
      }
    }
  }
  
  /**
   * @return true : 插入成功
   */
  public static boolean insertConfDetail(ConfLogEntity detailEntity) {
    // An exception or a null Uri (no row stored) counts as failure.
    boolean result = true;
    try {
      result = null != ResolverHolder.resolver.insert(
        Uri.parse("content://com.eltario.teamcall.db.pd/conf_detail/insert")
        ,ConfLogEntity.toContentValues(detailEntity));
    }catch (Exception e) {
      e.printStackTrace();
      result = false;
    }
    
    return result;
  }
  
  /**
   * 
   * @param user
   * @param confId
   * @return 执行出错返回false
   */
  public static boolean deleteConfDetail(String user,String confId) {
    // Only an exception makes this false; deleting zero rows still returns true because the delete
    // count is ignored.
    boolean result = true;
    
    try {
      ResolverHolder.resolver.delete(
        Uri.parse("content://com.eltario.teamcall.db.pd/conf_detail/delete")
        ,"user=? and confid=?"
        ,new String[]{user,confId});
     
    } catch (Exception e) {
      result = false;
      e.printStackTrace();
    }
    return result;
  }
}

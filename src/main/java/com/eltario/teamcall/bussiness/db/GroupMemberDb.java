/*
 * Reads, inserts and deletes group member rows through ResolverHolder's resolver, scoping each
 * query and delete by the owning user. Exceptions are caught and printed; reads fall back to an
 * empty array and writes to false.
 */
package com.eltario.teamcall.bussiness.db;

import android.database.Cursor;
import android.net.Uri;

import com.eltario.teamcall.bussiness.db.meta.GroupMemberEntity;

/**
 * 群组成员数据库操作
 */

public class GroupMemberDb {
  
  /**
   * 查询群组成员
   * @param groupID 群组Id
   * @param user    登录用户
   * @return  返回查询到的群组成员，如果失败，则返回空数组
   */
  public static GroupMemberEntity[] queryGroupMembers(String groupID,String user) {
    Cursor c = null;
    try {
      // Besides the groupid and user match, only members whose enable column equals "1" are
      // returned.
      c = ResolverHolder.resolver.query(
        Uri.parse("content://com.eltario.teamcall.db.pd/group_member/query")
        , null
        , "groupid = ? and enable = ? and user = ?"
        , new String[]{groupID,String.valueOf(1),user}
        , null);
      
      if(c != null) {
        int count = c.getCount();
        if(count > 0) {
          GroupMemberEntity[] gms = new GroupMemberEntity[count];
          //key, groupid, enable, tel, user
          int keyColIndex     = c.getColumnIndex("key");
          int groupColIndex   = c.getColumnIndex("groupid");
          int enableColIndex  = c.getColumnIndex("enable");
          int telColIndex     = c.getColumnIndex("tel");
          int userColIndex    = c.getColumnIndex("user");
          
          for(int i=0;i<count;i++) {
            // The cursor starts before the first row, so moveToNext on each pass reads rows 0 to
            // count-1 in order.
            c.moveToNext();
            // Each string column is trimmed; a null value makes trim throw, which the catch turns
            // into an empty result.
            gms[i] = GroupMemberEntity.createEntity(c.getInt(keyColIndex)
              ,c.getString(groupColIndex).trim()
              ,c.getInt(enableColIndex)
              ,c.getString(telColIndex).trim()
              ,c.getString(userColIndex).trim());
          }
          return gms;
        }
      }
      return new GroupMemberEntity[]{};
    } catch(Exception e) {
      e.printStackTrace();
      return new GroupMemberEntity[]{};
    } finally {
      if(c != null) {
        c.close();
      }
    }
  }
  
  public static boolean insertGroupMembers(GroupMemberEntity[] gms) {
    boolean result = true;
    // gms must not be null, since the loop sits outside the try; a failing member is printed and
    // the remaining ones are still inserted, and a returned null Uri is not checked.
    for(GroupMemberEntity gme : gms) {
      try {
        ResolverHolder.resolver.insert(
          Uri.parse("content://com.eltario.teamcall.db.pd/group_member/insert")
          , GroupMemberEntity.toContentValues(gme));
      }catch(Exception e) {
        e.printStackTrace();
        result = false;
      }
    }
    // false if any insert threw.
    return result;
  }
  
  /**
   * 
   * @return true 表示该方法成功执行,无论实际影响行数是否为零
   * @return false 表示该方法执行过程中发生错误
   */
  public static boolean deleteGroupMember(GroupMemberEntity group) {
    boolean result = true;
    try {
      ResolverHolder.resolver.delete(
        Uri.parse("content://com.eltario.teamcall.db.pd/group_member/delete")
        ,"groupid = ? and tel = ? and user = ?"
        ,new String[]{group.groupId,group.tel,group.user});
    } catch (Exception e) {
      result = false;
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * 根据用户帐号删除群组成员
   * @param user 群组拥有者
   * @return 如果发生异常，则返回false
   */
  public static boolean deleteGroupMembersByUser(String user) {
    boolean result = true;
    try {
      // Removes the user's members across all of that user's groups.
      ResolverHolder.resolver.delete(
        Uri.parse("content://com.eltario.teamcall.db.pd/group_member/delete")
        , "user = ?",new String[]{user});
    } catch (Exception e) {
      result = false;
      e.printStackTrace();
    }
    return result;
  }
  
}

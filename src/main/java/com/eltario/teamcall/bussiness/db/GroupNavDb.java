/*
 * Keeps the per-user list of groups: query, insert, update and delete go through ResolverHolder's
 * resolver, with rows matched by user and groupid. Exceptions are caught and printed; reads give
 * an empty array and writes give false.
 */
package com.eltario.teamcall.bussiness.db;

import android.database.Cursor;
import android.net.Uri;

import com.eltario.teamcall.bussiness.db.meta.GroupEntity;

/**
 * 群组数据库操作
 */

public class GroupNavDb {
  
  /**
   * 查询登录用户在本机的群组
   * @param user    用户名
   * @return    返回空数组或者群组列表
   */
  public static GroupEntity[] queryGroupNavs(String user) {
    Cursor c = null;
    try {
      // No sort order is passed, so rows come back in the provider's default order.
      c = ResolverHolder.resolver.query(
        Uri.parse("content://com.eltario.teamcall.db.pd/group_nav/query")
        ,null
        , "user = ? "
        ,new String[]{user}
        ,null);
      
      if(c != null) {
        int count = c.getCount();
        if(count > 0) {
          GroupEntity[] gns = new GroupEntity[count];
          
          int keyColIndex = c.getColumnIndex("key");
          int groupColIndex = c.getColumnIndex("groupid");
          
          int nameColIndex = c.getColumnIndex("name");
          int imgPathColIndex = c.getColumnIndex("imgpath");
          int userColIndex = c.getColumnIndex("user");
          int telsColIndex = c.getColumnIndex("tels");
          int countColIndex = c.getColumnIndex("count");
          
          for(int i=0;i<count;i++) {
            // moveToNext from the initial before-first position visits rows 0 to count-1.
            c.moveToNext();
            // The five string columns are trimmed; a null in any of them throws, and the whole
            // query then returns an empty array.
            gns[i] = GroupEntity.createEntity(c.getInt(keyColIndex)
              ,c.getString(groupColIndex).trim()
              ,c.getString(nameColIndex).trim()
              ,c.getString(imgPathColIndex).trim()
              ,c.getString(userColIndex).trim()
              ,c.getString(telsColIndex).trim()
              ,c.getInt(countColIndex));
          }
          return gns;
        }
      }
      return new GroupEntity[]{};
    } catch(Exception e) {
      e.printStackTrace();
      
      return new GroupEntity[]{};
    } finally {
      if(c != null) {
        c.close();
      }
    }
  }
  
  /**
   * 添加到群组导航
   * @param gn  群组对象
   * @return 添加到群组导航是否成功
   */
  public static boolean insertGroupNav(GroupEntity gn) {
    boolean result = true;
    try {
      // The returned Uri is ignored, so only an exception makes this return false.
      ResolverHolder.resolver.insert(
        Uri.parse("content://com.eltario.teamcall.db.pd/group_nav/insert")
        , GroupEntity.toContentValues(gn));
    } catch (Exception e) {
      e.printStackTrace();
      result = false;
    }
    return result;
  }
  
  public static boolean updateGroupNav(GroupEntity group) {
    boolean result = true;
    try {
      // Rewrites the row matching the group's own groupId and user with all values from
      // toContentValues; the affected row count is ignored, so no matching row still returns true.
      ResolverHolder.resolver.update(
          Uri.parse("content://com.eltario.teamcall.db.pd/group_nav/update"),
          GroupEntity.toContentValues(group)
          ,"groupid = ? and user = ?"
          ,new String[]{group.groupId,group.user});
    } catch (Exception e) {
      e.printStackTrace();
      result = false;
    }
    return result;
  }
  
  
  /**
   * 删除用户下的群组导航
   * @param user    用户名
   * @return    执行是否成功
   */
  public static boolean deleteGroupNavsByUser(String user) {
    boolean result = true;
    try {
      ResolverHolder.resolver.delete(
        Uri.parse("content://com.eltario.teamcall.db.pd/group_nav/delete"),
        "user = ?",new String[]{user});
    } catch (Exception e) {
      result = false;
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Removes one group of the user, where deleteGroupNavsByUser removes all of them.
   */
  public static boolean deleteGroupNav(String user,String groupId) {
    boolean result = true;
    try{
      ResolverHolder.resolver.delete(
        Uri.parse("content://com.eltario.teamcall.db.pd/group_nav/delete"),
        "user = ? and groupid = ? ",
        new String[]{user,groupId});
    } catch(Exception e) {
      e.printStackTrace();
      result = false;
    }
    return result;
  }
  
}

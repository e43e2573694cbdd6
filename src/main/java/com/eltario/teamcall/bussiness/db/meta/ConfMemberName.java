/*
 * Links a member's display name to a user and a conference id, and toContentValues writes the
 * three values under the keys user, confid and name.
 */
package com.eltario.teamcall.bussiness.db.meta;

import android.content.ContentValues;

public class ConfMemberName {
    public String user;
    public String confId;
    public String name;

    public ConfMemberName(String user, String confId, String name) {
        // Throws IllegalArgumentException if any of the three values is null or empty. Every
        // instance that is built therefore carries three non-empty values into toContentValues.
        if (user == null || user.isEmpty() ||
                confId == null || confId.isEmpty() ||
                name == null || name.isEmpty()) {
            throw  new IllegalArgumentException("参数异常，不能为空！");
        }
        this.user = user;
        this.confId = confId;
        this.name = name;
    }

     public static ContentValues toContentValues(ConfMemberName cmn) {
        ContentValues cv = new ContentValues();
        cv.put("user", cmn.user);
        cv.put("confid", cmn.confId);
        cv.put("name", cmn.name);
        return cv;
    }
}

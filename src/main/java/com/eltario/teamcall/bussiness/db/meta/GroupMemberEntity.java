/*
 * Holds one member of a group, with its group id, phone number, enable value and owning user. The
 * two createEntity overloads differ only in whether they set id; without it, id keeps its default
 * of 0. toContentValues writes the group, enable, phone and user columns.
 */
package com.eltario.teamcall.bussiness.db.meta;

import android.content.ContentValues;

public class GroupMemberEntity  {
    public int id;
    public String groupId;
    public String tel;
    public int enable;
    public String user;

    /**
     * The public no-argument constructor leaves every field at its default: 0 for the ints and
     * null for the strings.
     */
    public GroupMemberEntity(){};

    private GroupMemberEntity(String groupId, int enable, String tel, String user) {
        this.groupId = groupId;
        this.enable = enable;
        this.tel = tel;
        this.user = user;
    }

    private GroupMemberEntity(int id, String groupId, int enable, String tel, String user) {
        this.id = id;
        this.groupId = groupId;
        this.enable = enable;
        this.tel = tel;
        this.user = user;
    }

    public static GroupMemberEntity createEntity(String groupId, int enable, String tel, String user) {
        return new GroupMemberEntity(groupId,  enable, tel, user);
    }

    public static GroupMemberEntity createEntity(int id, String groupId, int enable, String tel, String user) {
        return new GroupMemberEntity(id, groupId,  enable, tel, user);
    }


    /**
     * id is never written, so the same values fit both overloads' objects.
     */
    public static ContentValues toContentValues(GroupMemberEntity groupMember) {
        ContentValues cv = new ContentValues();
        cv.put("groupid", groupMember.groupId);
        cv.put("enable", groupMember.enable);
        cv.put("tel", groupMember.tel);
        cv.put("user", groupMember.user);

        return cv;
    }

}

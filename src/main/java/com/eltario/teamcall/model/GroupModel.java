/*
 * Plain data holder for one locally stored group, with getters named after table columns and the
 * key exposed through getPrimary and setPrimary. It mirrors GroupEntity field for field, except
 * that the key is a Long.
 */
package com.eltario.teamcall.model;

/**
 * Local group kept by greenDAO in t_tpart_group (see tpartdb.GroupModelDao).
 */
public class GroupModel {
    /**
     * Boxed, so unlike the primitive key of GroupEntity it can be null.
     */
    public Long key;
    public String groupId;
    public String name;
    public String imgPath;
    public String user;
    public String tels;
    public int count;

    public GroupModel(Long key, String groupId, String name, String imgPath, String user, String tels, int count) {
        this.key = key;
        this.groupId = groupId;
        this.name = name;
        this.imgPath = imgPath;
        this.user = user;
        this.tels = tels;
        this.count = count;
    }

    public Long getPrimary() {
        return key;
    }

    public void setPrimary(Long key) {
        this.key = key;
    }

    public String getGroupid() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getImgpath() {
        return imgPath;
    }

    public String getUser() {
        return user;
    }

    public String getTels() {
        return tels;
    }

    public int getCount() {
        return count;
    }
}

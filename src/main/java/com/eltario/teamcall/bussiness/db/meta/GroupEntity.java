/*
 * Carries one group row between the database and the UI. createEntity builds it, toContentValues
 * maps it to database columns, and the Parcelable methods copy it between components. The column
 * map leaves out the database key. writeToParcel and the Parcel constructor must agree on field
 * order.
 */
package com.eltario.teamcall.bussiness.db.meta;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One group of the user, as kept in group_nav. members holds the comma-joined tels.
 */
public class GroupEntity implements Parcelable {
    /**
     * Row key, 0 until the database assigns one.
     */
    public long key;
    public String groupId;
    public String name;
    public String imgPath;
    public String user;
    public String members;
    /**
     * Passed in, not computed from members, so callers keep the two in step.
     */
    public int memberCount;

    /**
     * Private, so instances come only from createEntity or from a Parcel.
     */
    private GroupEntity(long key, String groupId, String name, String imgPath, String user, String members, int memberCount) {
        this.key = key;
        this.groupId = groupId;
        this.name = name;
        this.imgPath = imgPath;
        this.user = user;
        this.members = members;
        this.memberCount = memberCount;
    }

    /**
     * Field order mirrors writeToParcel.
     */
    protected GroupEntity(Parcel in) {
        key = in.readLong();
        groupId = in.readString();
        name = in.readString();
        imgPath = in.readString();
        user = in.readString();
        members = in.readString();
        memberCount = in.readInt();
    }

    public static GroupEntity createEntity(long key, String groupId, String name, String imgPath, String user, String members, int memberCount) {
        return new GroupEntity(key, groupId, name, imgPath, user, members, memberCount);
    }

    public static GroupEntity createEntity(String groupId, String name, String imgPath, String user, String members, int memberCount) {
        // Uses key 0 for an entity that has not been inserted yet.
        return new GroupEntity(0, groupId, name, imgPath, user, members, memberCount);
    }

    /**
     * key is not written, so the database assigns it on insert.
     */
    public static ContentValues toContentValues(GroupEntity group) {
        ContentValues cv = new ContentValues();
        cv.put("groupid", group.groupId);
        cv.put("name", group.name);
        cv.put("imgpath", group.imgPath);
        cv.put("user", group.user);
        // Column names differ from the field names: members is stored as tels and memberCount as
        // count.
        cv.put("tels", group.members);
        cv.put("count", group.memberCount);
        return cv;
    }

    public static final Creator<GroupEntity> CREATOR = new Creator<GroupEntity>() {
        @Override
        public GroupEntity createFromParcel(Parcel in) {
            return new GroupEntity(in);
        }

        @Override
        public GroupEntity[] newArray(int size) {
            return new GroupEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(key);
        dest.writeString(groupId);
        dest.writeString(name);
        dest.writeString(imgPath);
        dest.writeString(user);
        dest.writeString(members);
        dest.writeInt(memberCount);
    }
}

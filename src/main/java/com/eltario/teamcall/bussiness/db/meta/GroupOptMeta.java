/*
 * Records one recently operated group: its id, a description, a time text, the time in
 * milliseconds and the user. createEntity does not set seq, so it stays 0 on that path. The Parcel
 * carries seq, but toContentValues leaves it out. compareTo orders entries by ascending seq, and
 * the Parcel constructor reads fields in the order writeToParcel writes them.
 */
package com.eltario.teamcall.bussiness.db.meta;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * @module: 最近操作的分组信息
 */
public class GroupOptMeta implements Parcelable, Comparable {

    public int seq;
    public String groupId;
    public String desc;
    public String optTimeDesc;
    public long optMillis;
    public String user;

    @Override
    public int compareTo(Object another) {
        return compareSeq((GroupOptMeta)another);
    }

    public GroupOptMeta() {
    }

    private GroupOptMeta(String groupId, String desc, String optTimeDesc, long optMillis, String user) {
        this.groupId = groupId;
        this.desc = desc;
        this.optTimeDesc = optTimeDesc;
        this.optMillis = optMillis;
        this.user = user;
    }

    /**
     * Reads seq first and user last, mirroring writeToParcel; a change in one order needs the same
     * change in the other.
     */
    protected GroupOptMeta(Parcel in) {
        seq = in.readInt();
        groupId = in.readString();
        desc = in.readString();
        optTimeDesc = in.readString();
        optMillis = in.readLong();
        user = in.readString();

    }

    public static final Creator<GroupOptMeta> CREATOR = new Creator<GroupOptMeta>() {
        @Override
        public GroupOptMeta createFromParcel(Parcel in) {
            return new GroupOptMeta(in);
        }

        @Override
        public GroupOptMeta[] newArray(int size) {
            return new GroupOptMeta[size];
        }
    };

    public static GroupOptMeta createEntity( String groupId, String desc, String optTimeDesc, long optMillis, String user) {
        return new GroupOptMeta(groupId, desc, optTimeDesc, optMillis, user);
    }

    public static ContentValues toContentValues(GroupOptMeta entity) {
        ContentValues cv = new ContentValues();
        cv.put("groupid", entity.groupId);
        cv.put("desc", entity.desc);
        // The column key "opttimedes" is spelled differently from the field, so queries must use
        // this exact key.
        cv.put("opttimedes", entity.optTimeDesc);
        cv.put("optmillis", entity.optMillis);
        cv.put("user", entity.user);

        return cv;
    }

    public int compareSeq(GroupOptMeta obj) {
        // Orders by ascending seq. Example: seq 3 compared with seq 5 gives -2, so the entry with
        // seq 3 sorts first.
        return this.seq - obj.seq;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(seq);
        dest.writeString(groupId);
        dest.writeString(desc);
        dest.writeString(optTimeDesc);
        dest.writeLong(optMillis);
        dest.writeString(user);

    }
}

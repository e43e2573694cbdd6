/*
 * Holds one conference record and moves it three ways: createEntity builds it, toContentValues
 * flattens it into named database columns, and the Parcelable methods carry it between Android
 * components. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * so any field added or reordered must change in both places. Sorting through compareTo puts later
 * start times first. Equality and hashing look only at user and confSid, so two records that share
 * that pair count as the same entry in sets and maps, whatever their times or descriptions.
 */
package com.eltario.teamcall.bussiness.db.meta;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class ConfEntity implements Parcelable, Comparable {

    public String confId;
    public String confSid;

    public String confLogDesc;
    public String clearDesc;
    public String user;
    public int confMbMode;
    public String confMasterTel;

    public String tels;
    public int count;
    public long startTime;
    public long endTime;
    public String callLen;

    public String confRecordUrl;

    @Override
    public int compareTo(Object another) {
        // Casts the argument to ConfEntity, so comparing with any other type throws
        // ClassCastException; sorting therefore needs a list that holds only ConfEntity objects.
        return compareStartTime((ConfEntity) another);
    }

    /**
     * Private, so outside code creates instances only through createEntity or the Parcel
     * constructor.
     */
    private ConfEntity(String confId, long startTime, long endTime, int confMbMode, String confMasterTel, String callLen,
                       String confLogDesc, String clearDesc, String user, String tels, int count, String confSid, String confRecordUrl) {
        this.confId = confId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.confMbMode = confMbMode;
        this.confMasterTel = confMasterTel;
        this.callLen = callLen;
        this.confLogDesc = confLogDesc;
        this.clearDesc = clearDesc;
        this.user = user;
        this.tels = tels;
        this.count = count;
        this.confSid = confSid;
        this.confRecordUrl = confRecordUrl;
    }

    public static ConfEntity createEntity(String confId, long startTime, long endTime, int confMbMode, String confMasterTel, String callLen,
                                          String confLogDesc, String clearDesc, String user, String tels, int count, String confSid, String confRecordUrl) {
        return new ConfEntity(confId, startTime, endTime, confMbMode, confMasterTel, callLen, confLogDesc,
                clearDesc, user, tels, count, confSid, confRecordUrl);
    }

    /**
     * Column keys differ from the field names: startTime goes under "st" and endTime under "et".
     * All thirteen fields are written, including confSid and confRecordUrl.
     */
    public static ContentValues toContentValues(ConfEntity confEntity) {
        ContentValues cv = new ContentValues();
        cv.put("confid", confEntity.confId);
        cv.put("st", confEntity.startTime);
        cv.put("et", confEntity.endTime);
        cv.put("confmbmode", confEntity.confMbMode);
        cv.put("confmastertel", confEntity.confMasterTel);
        cv.put("calllen", confEntity.callLen);
        cv.put("conflogdesc", confEntity.confLogDesc);
        cv.put("cleardesc", confEntity.clearDesc);
        cv.put("user", confEntity.user);
        cv.put("tels", confEntity.tels);
        cv.put("count", confEntity.count);

        cv.put("confsid", confEntity.confSid);
        cv.put("confrecordurl", confEntity.confRecordUrl);
        return cv;
    }

    // Newer start times sort first
    public int compareStartTime(ConfEntity obj) {
        return (this.startTime - obj.startTime) == 0 ? 0 : ((this.startTime - obj.startTime > 0) ? -1 : 1);
    }

    /**
     * The read order must match writeToParcel field for field; one mismatch shifts every later
     * value into the wrong field.
     */
    protected ConfEntity(Parcel in) {
        confId = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        confMbMode = in.readInt();
        confMasterTel = in.readString();
        callLen = in.readString();

        confLogDesc = in.readString();
        clearDesc = in.readString();
        user = in.readString();
        tels = in.readString();
        count = in.readInt();


        confSid = in.readString();
        confRecordUrl = in.readString();
    }

    public static final Creator<ConfEntity> CREATOR = new Creator<ConfEntity>() {
        @Override
        public ConfEntity createFromParcel(Parcel in) {
            return new ConfEntity(in);
        }

        @Override
        public ConfEntity[] newArray(int size) {
            return new ConfEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(confId);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(confMbMode);
        dest.writeString(confMasterTel);
        dest.writeString(callLen);

        dest.writeString(confLogDesc);
        dest.writeString(clearDesc);
        dest.writeString(user);
        dest.writeString(tels);
        dest.writeInt(count);

        dest.writeString(confSid);
        dest.writeString(confRecordUrl);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ConfEntity)) {
            return false;
        } else {
            ConfEntity other = (ConfEntity) o;
            // Compares user and confSid by content, and every other field is ignored.
            return this.user.contentEquals(other.user) && this.confSid.contentEquals(other.confSid);
        }
    }

    @Override
    public int hashCode() {
        // Concatenates the same two fields that equals compares, so equal records always produce
        // the same string and therefore the same hash.
        String exFlag = this.user + confSid;
        return exFlag.hashCode();
    }
}

/*
 * Describes one scheduled alarm for a call, with its key, phone numbers, time, theme and owner,
 * plus expiry and call-state flags. createEntity builds it with callState set to 0.
 * toContentValues persists every field, and the Parcel methods pass it between components, with
 * the Parcel constructor reading fields in writeToParcel's order. Two alarms are equal when they
 * share the same user and key.
 */
package com.eltario.teamcall.bussiness.db.meta;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class ConfPreAlarmEntity implements Parcelable {
    public int key;          //闹钟唯一标识
    public String tels;
    public long preTime;     //闹钟设定的预召时刻
    public String theme;     //预召主题，即本地闹钟描述
    public String user;

    public int drawable;
    public boolean flagExpired; //标识：是否过期
    /**
     * isCalling treats only the value 1 as calling, and any other value counts as not calling.
     */
    public int callState;

    public boolean isExpired() {
        return flagExpired;
    }

    public boolean isCalling() {
        return callState == 1;
    }

    private ConfPreAlarmEntity(int key, String tels, long preTime, String theme, String user, int drawable, boolean flagExpired) {
        this.key = key;
        this.tels = tels;
        this.preTime = preTime;
        this.theme = theme;
        this.user = user;
        this.drawable = drawable;
        this.flagExpired = flagExpired;
        // createEntity takes no call-state argument, so every new alarm starts as not calling.
        this.callState = 0;
    }

    protected ConfPreAlarmEntity(Parcel in) {
        key = in.readInt();
        tels = in.readString();
        preTime = in.readLong();
        theme = in.readString();
        user = in.readString();
        drawable = in.readInt();
        // The boolean travels as a byte: writeToParcel writes 1 or 0, and any non-zero byte reads
        // back as true.
        flagExpired = in.readByte() != 0;
        callState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(key);
        dest.writeString(tels);
        dest.writeLong(preTime);
        dest.writeString(theme);
        dest.writeString(user);
        dest.writeInt(drawable);
        dest.writeByte((byte) (flagExpired ? 1 : 0));
        dest.writeInt(callState);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<ConfPreAlarmEntity> CREATOR = new Creator<ConfPreAlarmEntity>() {
        @Override
        public ConfPreAlarmEntity createFromParcel(Parcel in) {
            return new ConfPreAlarmEntity(in);
        }

        @Override
        public ConfPreAlarmEntity[] newArray(int size) {
            return new ConfPreAlarmEntity[size];
        }
    };

    public static ConfPreAlarmEntity createEntity(int key, String tels, long preTime, String theme, String user, int drawable, boolean flagExpired) {
        return new ConfPreAlarmEntity(key, tels, preTime, theme, user,
                drawable, flagExpired);
    }

    public static ContentValues toContentValues(ConfPreAlarmEntity alarmEntity) {
        ContentValues cv = new ContentValues();
        cv.put("key", alarmEntity.key);
        cv.put("tels", alarmEntity.tels);
        cv.put("pretime", alarmEntity.preTime);
        cv.put("theme", alarmEntity.theme);
        cv.put("user", alarmEntity.user);
        cv.put("drawable", alarmEntity.drawable);
        // Unlike the factory, this also writes callState, so a changed call state is persisted
        // under "call_state".
        cv.put("flag_expired", alarmEntity.flagExpired);
        cv.put("call_state", alarmEntity.callState);

        return cv;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ConfPreAlarmEntity)) {
            return false;
        } else {
            ConfPreAlarmEntity other = (ConfPreAlarmEntity) o;
            // The key is compared as a number and user by content, and the other fields are
            // ignored.
            return this.user.contentEquals(other.user) && this.key == other.key;
        }
    }

    @Override
    public int hashCode() {
        // Example: user "u" with key 7 hashes the string "u7", which matches the two fields that
        // equals compares.
        String exFlag = this.user + this.key;
        return exFlag.hashCode();
    }
}

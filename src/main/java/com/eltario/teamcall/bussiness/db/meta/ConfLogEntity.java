/*
 * Holds one conference log line, which can be built only through createEntity because the
 * constructor is private. toContentValues turns it into database columns, with startTime stored
 * under "st". Two entries are equal when user, confId, seqId and tel all match by content.
 * hashCode is built from those same four fields.
 */
package com.eltario.teamcall.bussiness.db.meta;

import android.content.ContentValues;

public class ConfLogEntity {

    public String seqId;
    public long startTime;
    public String confLogDesc;
    public String tel;
    public String confId;
    public String user;
    /**
     * Stored and persisted as a plain int, and nothing in this class reads it.
     */
    public int drawable;
    public int position;

    private ConfLogEntity(String seqId, String tel, long startTime, String confLogDesc, String confId, String user, int drawable, int position) {
        this.seqId = seqId;
        this.tel = tel;
        this.startTime = startTime;
        this.confLogDesc = confLogDesc;
        this.confId = confId;
        this.user = user;
        this.drawable = drawable;
        this.position = position;
    }

    public static ConfLogEntity createEntity(String seqId, String tel, long startTime, String confLogDesc, String confId, String user, int drawable, int position) {
        return new ConfLogEntity(seqId, tel, startTime, confLogDesc, confId, user, drawable, position);
    }

    public static ContentValues toContentValues(ConfLogEntity logEntity) {
        ContentValues cv = new ContentValues();
        cv.put("seqid", logEntity.seqId);
        cv.put("tel", logEntity.tel);
        cv.put("st", logEntity.startTime);
        cv.put("conflogdesc", logEntity.confLogDesc);
        cv.put("confid", logEntity.confId);
        cv.put("user", logEntity.user);
        cv.put("drawable", logEntity.drawable);
        cv.put("position", logEntity.position);

        return cv;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ConfLogEntity)) {
            return false;
        } else {
            ConfLogEntity other = (ConfLogEntity) o;
            // The description, start time, drawable and position take no part in equality, so
            // entries that differ only in those fields are equal.
            return this.user.contentEquals(other.user) && this.confId.contentEquals(other.confId)
                    && this.seqId.contentEquals(other.seqId) && this.tel.contentEquals(other.tel);
        }
    }

    @Override
    public int hashCode() {
        // Example: user "u", confId "c", seqId "1" and tel "9" hash the string "uc19". Equal
        // entries build identical strings, so their hashes always match.
        String exFlag = this.user + confId + seqId + tel;
        return exFlag.hashCode();
    }
}

/*
 * An immutable row of the conference table: the constructor sets each field once, and
 * ConfRecordDao maps them one to one onto the columns of conf_record.
 */
package com.zenririo.tcsdk.voc.openapi;

/**
 * A finished conference as the SDK stores it.
 */
public class ConfRecordDetail {

    /**
     * userId together with confSid forms the table's primary key, so saving the same pair again
     * replaces the stored record.
     */
    private final String userId;
    private final String confSid;
    /**
     * Stored as an INTEGER column, and records are read back ordered by it, newest first.
     */
    private final long startTime;
    private final long endTime;
    private final int mode;
    private final String host;
    /**
     * Kept as text, not as a number.
     */
    private final String callLen;
    private final String logDesc;
    private final String clearDesc;

    public ConfRecordDetail(String userId, String confSid, long startTime, long endTime, int mode,
                            String host, String callLen, String logDesc, String clearDesc) {
        this.userId = userId;
        this.confSid = confSid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.mode = mode;
        this.host = host;
        this.callLen = callLen;
        this.logDesc = logDesc;
        this.clearDesc = clearDesc;
    }

    public String getUserId() {
        return userId;
    }

    public String getConfSid() {
        return confSid;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getMode() {
        return mode;
    }

    public String getHost() {
        return host;
    }

    public String getCallLen() {
        return callLen;
    }

    public String getLogDesc() {
        return logDesc;
    }

    public String getClearDesc() {
        return clearDesc;
    }
}

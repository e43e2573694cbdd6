/*
 * An immutable call log row, set by the constructor and mapped one to one onto conf_record_log by
 * ConfRecordDao.
 */
package com.zenririo.tcsdk.voc.openapi;

/**
 * One call log line of a finished conference.
 */
public class ConfRecordSubDetail {

    /**
     * confSid and userId tie the line to its conference; lines are read back only for that pair.
     */
    private final String confSid;
    private final String userId;
    private final String seqId;
    private final String caller;
    /**
     * Orders the lines of a conference when they are read, oldest first.
     */
    private final long startTime;
    private final String description;

    public ConfRecordSubDetail(String confSid, String userId, String seqId, String caller,
                               long startTime, String description) {
        this.confSid = confSid;
        this.userId = userId;
        this.seqId = seqId;
        this.caller = caller;
        this.startTime = startTime;
        this.description = description;
    }

    public String getConfSid() {
        return confSid;
    }

    public String getUserId() {
        return userId;
    }

    public String getSeqId() {
        return seqId;
    }

    public String getCaller() {
        return caller;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getDescription() {
        return description;
    }
}

package com.eltario.teamcall.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the conference records that the app's MsgIo server keeps: one finished
 * conference, as GetFullVocConfLog serves it and GetFirstMF reads its members.
 */
public class ConfRecord {

    /** One line of a member's log in a conference. */
    public static class Log {
        public final String tel;
        public final long timeMs;
        public final String description;

        public Log(String tel, long timeMs, String description) {
            this.tel = tel;
            this.timeMs = timeMs;
            this.description = description;
        }
    }

    public String hostTel;
    public String confSid;
    public long startMs;
    public long endMs;
    /** The member mode the conference ran with (confmbmode). */
    public int mode = 1;
    public String clearDesc = "";
    public String logDesc = "";
    /** Optional recording address; null when none. */
    public String recordUrl;
    public final List<String> memberTels = new ArrayList<>();
    public final List<Log> logs = new ArrayList<>();

    public ConfRecord() {
    }

    public ConfRecord(String hostTel, String confSid, long startMs, long endMs) {
        this.hostTel = hostTel;
        this.confSid = confSid;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public ConfRecord addLog(String tel, long timeMs, String description) {
        if (!memberTels.contains(tel)) {
            memberTels.add(tel);
        }
        logs.add(new Log(tel, timeMs, description));
        return this;
    }
}

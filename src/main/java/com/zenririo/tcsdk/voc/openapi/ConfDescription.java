package com.zenririo.tcsdk.voc.openapi;

/**
 * One log line of a running conference: the member, the time (epoch ms) and the text.
 */
public class ConfDescription {

    private final String tel;
    private final long time;
    private final String description;

    /**
     * All fields are final and set only here, so instances can be passed between the SDK's
     * threads.
     */
    public ConfDescription(String tel, long time, String description) {
        this.tel = tel;
        this.time = time;
        this.description = description;
    }

    public String getTel() {
        return tel;
    }

    public long getTime() {
        return time;
    }

    public String getDescription() {
        return description;
    }
}

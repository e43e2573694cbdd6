/*
 * Holds what a sent request needs when its reply arrives: the seq, command id, session and
 * caller's Action. All fields are fixed at construction.
 */
package com.zenririo.tcsdk.voc.conf;

import com.zenririo.tcsdk.voc.openapi.Action;

/**
 * A request sent and waiting for its reply, kept under its seq.
 */
public class PendingAction<T> {

    private final int seq;
    private final long cmdId;
    private final long sessionId;
    private final Action<T> action;
    /**
     * Wall-clock milliseconds at construction, so a caller can see how long the request has
     * waited.
     */
    private final long createTime = System.currentTimeMillis();

    public PendingAction(int seq, long cmdId, long sessionId, Action<T> action) {
        this.seq = seq;
        this.cmdId = cmdId;
        this.sessionId = sessionId;
        this.action = action;
    }

    public long getCreateTime() {
        return createTime;
    }

    public Action<T> getAction() {
        return action;
    }

    @Override
    public String toString() {
        // The command id is printed in hex.
        return "PendingAction{seq=" + seq + ", cmdId=0x" + Long.toHexString(cmdId) + ", sessionId=" + sessionId + "}";
    }
}

package com.zenririo.tcsdk.voc.openapi;

/**
 * Conference state notifies.
 */
public interface ConfStateNtyListener {

    /** The conference ended, with the server's description. */
    void onClear(String description);

    /** Member count, recording state, duration in seconds and new log lines (may be null). */
    void onChange(int mbcount, int recstate, int duration, ConfDescription[] descs);
}

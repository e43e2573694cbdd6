package com.zenririo.tcsdk.voc.socket;

/**
 * Told when the connection's input stream ends.
 */
public interface SocketCloseListener {

    /**
     * Called on the receiver thread, after its end is counted on the latch.
     */
    void onClosed();
}

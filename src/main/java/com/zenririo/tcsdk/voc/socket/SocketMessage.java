package com.zenririo.tcsdk.voc.socket;

/**
 * One whole frame of the conference protocol, length prefix included.
 */
public class SocketMessage {

    private final byte[] data;

    /**
     * The array is kept as given, not copied; don't change it afterwards.
     */
    public SocketMessage(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}

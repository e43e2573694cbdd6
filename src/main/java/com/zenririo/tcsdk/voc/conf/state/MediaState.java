/*
 * Process-wide holder of the media link state. It starts as Released, and isConnected is true only
 * for code 5, which checkConfReady in the service needs before member commands are sent.
 */
package com.zenririo.tcsdk.voc.conf.state;

public class MediaState {
    private volatile int state = Released;

    public static final int Connected = 5;
    public static final int Released = 6;

    private static class InstanceHolder {
        private static MediaState INSTANCE = new MediaState();
    }

    private MediaState() {
    }

    public static MediaState getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Any int is stored, and only Connected makes isConnected return true.
     */
    public void setState(int state) {
        this.state = state;
    }

    public boolean isConnected() {
        return state == Connected;
    }
}

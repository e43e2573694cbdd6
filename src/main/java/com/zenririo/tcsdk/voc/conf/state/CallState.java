/*
 * Process-wide holder of the call state. Only IDLE, the initial value, and IN are named, and
 * checkConfReady in the service reads isIn before member commands are sent.
 */
package com.zenririo.tcsdk.voc.conf.state;

public class CallState {
    /**
     * Volatile so a state set on one thread is seen by readiness checks on another thread.
     */
    private volatile int state = IDLE;

    public static final int IN = 3;
    public static final int IDLE = 1;

    private static class InstanceHolder {
        private static CallState INSTANCE = new CallState();
    }

    private CallState() {
    }

    public static CallState getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isIn(){
        return state == IN;
    }
    public boolean isIdle(){
        return state == IDLE;
    }
}

/*
 * Process-wide holder of the conference state as one of five integer codes, with predicates for
 * each code and a label for logging. setState accepts any int.
 */
package com.zenririo.tcsdk.voc.conf.state;

public class ConfState {
    /**
     * Starts as IDLE. IDLE is private, so outside code cannot name this initial value and can only
     * read it through isIdle.
     */
    private volatile int state = IDLE;

    private static class InstanceHolder {
        private static ConfState INSTANCE = new ConfState();
    }

    private ConfState() {
    }

    public static ConfState getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static final int UNKNOWN = 0;
    private static final int IDLE = 1;
    public static final int MAKING = 2;
    public static final int IN = 3;
    public static final int CLEARING = 4;

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Turns a code into a fixed label, and any code outside the five listed, such as 7, yields
     * "STATE_NO_NAME". The mapping depends only on the argument, not on the current state.
     */
    public String getStateName(int state) {
        String name = "STATE_NO_NAME";
        switch (state) {
            case UNKNOWN:
                name = "STATE_UNKNOWN";
                break;
            case IDLE:
                name = "STATE_IDLE";
                break;
            case MAKING:
                name = "STATE_MAKING";
                break;
            case IN:
                name = "STATE_IN";
                break;
            case CLEARING:
                name = "STATE_ERROR";
                break;
        }
        return name;
    }

    public boolean isIdle() {
        return state == IDLE;
    }

    public boolean isIn() {
        return state == IN;
    }

    public boolean isUnknown() {
        return state == UNKNOWN;
    }

    public boolean isMaking() {
        return state == MAKING;
    }

    public boolean isError() {
        return state == CLEARING;
    }

    /**
     * Gives the label of the state held right now, for logging.
     */
    public String currentStateName() {
        return getStateName(this.state);
    }
}

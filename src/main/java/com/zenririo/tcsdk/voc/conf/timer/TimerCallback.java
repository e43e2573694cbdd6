package com.zenririo.tcsdk.voc.conf.timer;

/**
 * Called on TimerHelper's own timer thread, never on the caller's.
 */
public interface TimerCallback {

    /** @param count ticks before this one */
    void onTick(long count);
}

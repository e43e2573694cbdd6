/*
 * Wraps one java.util.Timer per start. stop cancels it and clears the field, so a later start
 * creates a fresh timer and task. Both methods are synchronized, so they do not race on the timer
 * field.
 */
package com.zenririo.tcsdk.voc.conf.timer;

import com.zenririo.tcsdk.voc.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls its callback on its own thread after a delay, then at a fixed period, until stopped.
 */
public class TimerHelper {

    private final long delay;
    private final long period;
    private final TimerCallback callback;
    private Timer timer;

    public TimerHelper(long delay, long period, TimerCallback callback) {
        this.delay = delay;
        this.period = period;
        this.callback = callback;
    }

    public synchronized void start() {
        if (timer != null) {
            return;
        }
        // A daemon thread does not keep the process alive.
        timer = new Timer("tc-timer", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            // Starts at 0 for each start, since every start makes a new task.
            private long count = 0;

            @Override
            public void run() {
                try {
                    callback.onTick(count++);
                } catch (RuntimeException e) {
                    Logger.error(e);
                }
            }
        }, delay, period);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

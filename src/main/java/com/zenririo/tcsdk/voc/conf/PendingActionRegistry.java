/*
 * Tracks requests awaiting a reply, keyed by sequence number, and fails any still waiting after
 * three seconds with a TimeoutError. startMonitor attaches this registry to a TimerHelper whose
 * ticks call onTick, which checks every key. A reply path takes its action with removeAction.
 * Stopping the monitor fails every action still pending. The registry is a single lazily built
 * instance shared by all callers.
 */
package com.zenririo.tcsdk.voc.conf;

import com.zenririo.tcsdk.voc.conf.error.TimeoutError;
import com.zenririo.tcsdk.voc.conf.timer.TimerCallback;
import com.zenririo.tcsdk.voc.conf.timer.TimerHelper;
import com.zenririo.tcsdk.voc.util.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PendingActionRegistry implements TimerCallback {
    /**
     * Volatile so isMonitoring can read it without taking the lock that start and stop hold.
     */
    private volatile boolean monitorRunning = false;
    private ConcurrentMap<Integer, PendingAction<?>> pendingActions =
            new ConcurrentHashMap<>();
    private TimerHelper monitor = null;

    private static class InstanceHolder {
        private static PendingActionRegistry INSTANCE = new PendingActionRegistry();
    }

    private PendingActionRegistry() {
    }

    public static PendingActionRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @SuppressWarnings("rawtypes")
    private boolean isExpired(PendingAction val) {
        // An action created at time t expires once more than 3000 ms have passed. Expiry is only
        // checked on ticks, so an action can wait a little longer than that before it fails.
        return (System.currentTimeMillis() - val.getCreateTime()) > 3000L;
    }

    /**
     * The lookup and the age check happen again under the lock. An action that removeAction took
     * after the key snapshot is then skipped, and removeAction shares this lock, so a reply and a
     * timeout can never both complete one action.
     */
    private synchronized void expireAction(int sequence) {
        @SuppressWarnings("rawtypes")
        PendingAction val = pendingActions.get(sequence);
        if (val != null && isExpired(val)) {
            pendingActions.remove(sequence);
            val.getAction().fail(new TimeoutError());
        }
    }

    @SuppressWarnings("rawtypes")
    public synchronized PendingAction removeAction(int key) {
        return pendingActions.remove(key);
    }

    @Override
    public void onTick(long count) {
        for (int key : pendingActions.keySet()) {
            expireAction(key);
        }
    }

    public boolean registerAction(int key, @SuppressWarnings("rawtypes") PendingAction action) {
        // Returns false when the key is already pending, so a sequence number reused before its
        // reply arrives is refused.
        return pendingActions.putIfAbsent(key, action) == null;
    }

    public synchronized void startMonitor() {
        // Calling this again while a monitor exists does nothing, so only one timer ever drives
        // onTick.
        if (monitor == null) {
            monitor = new TimerHelper(0L, 1000L, this);
            monitor.start();
            monitorRunning = true;
            Logger.debug("=======================超时TimeoutActionMonitor启动============================");
        }
    }

    public synchronized void stopMonitor() {
        if (monitor != null) {
            monitorRunning = false;
            monitor.stop();
            monitor = null;
            Logger.debug("=======================超时TimeoutActionMonitor关闭============================");

            // 释放所有资源
            @SuppressWarnings("rawtypes")
            PendingAction val;
            // Pending actions are failed as they are removed, so their callers get a result
            // instead of waiting after monitoring stops.
            for (int key : pendingActions.keySet()) {
                val = pendingActions.remove(key);
                val.getAction().fail(new TimeoutError());
            }
        }
    }

    public boolean isMonitoring() {
        return monitorRunning;
    }
}

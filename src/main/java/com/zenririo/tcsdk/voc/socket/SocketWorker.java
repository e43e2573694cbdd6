package com.zenririo.tcsdk.voc.socket;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A worker thread of one connection: counts the connection's latch down once when it starts and
 * once when it ends. A worker shut down from its own thread (the kernel closing the socket while
 * handling a packet) counts its end at once, as its work ends there.
 */
abstract class SocketWorker extends Thread {

    private final CountDownLatch latch;
    private final AtomicBoolean ended = new AtomicBoolean(false);
    protected volatile boolean running = true;

    SocketWorker(CountDownLatch latch) {
        this.latch = latch;
        setDaemon(true);
    }

    public void startup() {
        start();
    }

    public void shutdown() {
        running = false;
        if (Thread.currentThread() == this) {
            end();
        } else {
            interrupt();
        }
    }

    @Override
    public final void run() {
        latch.countDown();
        try {
            work();
        } finally {
            end();
        }
    }

    protected void end() {
        if (ended.compareAndSet(false, true)) {
            latch.countDown();
        }
    }

    protected abstract void work();
}

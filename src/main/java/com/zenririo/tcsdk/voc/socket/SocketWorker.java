package com.zenririo.tcsdk.voc.socket;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A worker thread of one connection: counts the connection's latch down once when it starts and
 * once when it ends. A worker counts its end as soon as it is shut down, as its work for the
 * connection ends there: one that waits on the closing client (a frame coming in while another
 * thread disconnects) or that shuts itself down while handling a packet must not hold up
 * disconnect()'s wait for the latch.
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
        // The end counts at once, even while work() is still blocked, so disconnect() need not
        // wait for it.
        end();
        // A worker shutting itself down is not interrupted, which would leave its interrupt flag
        // set for the rest of its work.
        if (Thread.currentThread() != this) {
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
        // compareAndSet counts the end once, whether shutdown() or run()'s finally gets here
        // first.
        if (ended.compareAndSet(false, true)) {
            latch.countDown();
        }
    }

    protected abstract void work();
}

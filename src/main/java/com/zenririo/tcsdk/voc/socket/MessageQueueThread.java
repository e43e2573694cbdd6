package com.zenririo.tcsdk.voc.socket;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A worker of one connection that takes queued frames one by one, in order, until it is shut
 * down or a frame cannot be handled; a frame taken after the shutdown is dropped.
 */
abstract class MessageQueueThread extends SocketWorker {

    private final BlockingQueue<SocketMessage> queue = new LinkedBlockingQueue<>();

    MessageQueueThread(CountDownLatch latch) {
        super(latch);
    }

    public void enqueue(SocketMessage message) {
        // The queue is unbounded: offer never blocks or fails.
        queue.offer(message);
    }

    @Override
    protected void work() {
        while (running) {
            try {
                SocketMessage message = queue.take();
                // running is checked again after take(), so a frame taken after shutdown() is
                // dropped, not handled.
                if (!running || !handle(message)) {
                    break;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** Handles one frame; false ends the worker. */
    protected abstract boolean handle(SocketMessage message);
}

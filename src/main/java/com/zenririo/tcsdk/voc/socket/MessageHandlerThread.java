package com.zenririo.tcsdk.voc.socket;

import com.zenririo.tcsdk.voc.conf.ConfKernelClient;
import com.zenririo.tcsdk.voc.util.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands each received frame, in order, to the conference kernel.
 */
public class MessageHandlerThread extends SocketWorker {

    private final BlockingQueue<SocketMessage> queue = new LinkedBlockingQueue<>();

    public MessageHandlerThread(CountDownLatch latch) {
        super(latch);
    }

    public void enqueue(SocketMessage message) {
        queue.offer(message);
    }

    @Override
    protected void work() {
        while (running) {
            SocketMessage message;
            try {
                message = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            try {
                ConfKernelClient.getInstance().onSocketPacket(message);
            } catch (RuntimeException e) {
                Logger.error(e);
            }
        }
    }
}

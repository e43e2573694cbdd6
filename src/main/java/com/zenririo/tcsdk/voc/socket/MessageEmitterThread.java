package com.zenririo.tcsdk.voc.socket;

import com.zenririo.tcsdk.voc.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes queued frames to the socket in order.
 */
public class MessageEmitterThread extends SocketWorker {

    private final OutputStream out;
    private final BlockingQueue<SocketMessage> queue = new LinkedBlockingQueue<>();

    public MessageEmitterThread(OutputStream out, CountDownLatch latch) {
        super(latch);
        this.out = out;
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
                out.write(message.getData());
                out.flush();
            } catch (IOException e) {
                Logger.error(e);
                break;
            }
        }
    }
}

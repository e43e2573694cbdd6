/*
 * Writer side of one connection: frames queued through the inherited enqueue are taken in order by
 * the worker loop, and each is written whole and flushed to the socket.
 */
package com.zenririo.tcsdk.voc.socket;

import com.zenririo.tcsdk.voc.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Writes queued frames to the socket in order.
 */
public class MessageEmitterThread extends MessageQueueThread {

    private final OutputStream out;

    public MessageEmitterThread(OutputStream out, CountDownLatch latch) {
        super(latch);
        this.out = out;
    }

    @Override
    protected boolean handle(SocketMessage message) {
        try {
            // A failed write returns false, which ends the worker loop, so the frames still queued
            // are never sent.
            out.write(message.getData());
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
    }
}

/*
 * Consumer side of one connection: the frames the receiver dispatches are queued here and passed
 * one at a time to the kernel singleton.
 */
package com.zenririo.tcsdk.voc.socket;

import com.zenririo.tcsdk.voc.conf.ConfKernelClient;
import com.zenririo.tcsdk.voc.util.Logger;

import java.util.concurrent.CountDownLatch;

/**
 * Hands each received frame, in order, to the conference kernel.
 */
public class MessageHandlerThread extends MessageQueueThread {

    public MessageHandlerThread(CountDownLatch latch) {
        super(latch);
    }

    @Override
    protected boolean handle(SocketMessage message) {
        // A runtime failure in the kernel is only logged and true is still returned, so one bad
        // packet never stops the loop.
        try {
            ConfKernelClient.getInstance().onSocketPacket(message);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
        return true;
    }
}

package com.zenririo.tcsdk.voc.socket;

import com.zenririo.tcsdk.voc.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;

/**
 * Cuts the input stream into frames by their 4-byte length prefix (which counts itself) and
 * dispatches each to the handler thread. When the stream ends or the worker is shut down, it tells
 * its close listener.
 */
public class MessageReceiverThread extends SocketWorker {

    private final DataInputStream in;
    private final SocketCloseListener listener;

    public MessageReceiverThread(InputStream in, CountDownLatch latch, SocketCloseListener listener) {
        super(latch);
        this.in = new DataInputStream(in);
        this.listener = listener;
    }

    @Override
    protected void work() {
        try {
            while (running) {
                int length;
                try {
                    // Four bytes, big-endian; a stream ending here throws EOFException, an
                    // IOException, which ends the loop.
                    length = in.readInt();
                } catch (SocketTimeoutException e) {
                    // A read timeout only rechecks running, so a shutdown is seen even with no
                    // traffic.
                    continue;
                }
                byte[] frame = readFrame(in, length);
                if (frame == null) {
                    Logger.error("bad frame length " + length);
                    break;
                }
                SocketClient client = SocketClient.getInstance();
                synchronized (client) {
                    // disconnect() shuts this worker down under the client's lock: a frame handed
                    // on after that is dropped, never given to a later connection's handler.
                    if (!running) {
                        break;
                    }
                    client.dispatch(new SocketMessage(frame));
                }
            }
        } catch (IOException e) {
            Logger.debug("socket input ended: " + e);
        }
        // end() before the listener: this worker's end is counted on the latch before onClosed()
        // runs, so a disconnect() that onClosed() starts need not wait for it.
        end();
        listener.onClosed();
    }

    /**
     * Reads the rest of a frame whose length prefix has been read, and returns the whole frame
     * with its prefix; null for a length shorter than the packet header.
     */
    public static byte[] readFrame(DataInputStream in, int length) throws IOException {
        // Below 20, the size of the packet header, null is returned before any array is made;
        // negative lengths fall here too.
        if (length < 20) {
            return null;
        }
        byte[] frame = new byte[length];
        // The prefix is put back big-endian as readInt read it: length 28 gives bytes 0, 0, 0, 28,
        // then 24 body bytes.
        frame[0] = (byte) (length >> 24);
        frame[1] = (byte) (length >> 16);
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        // Blocks until all length - 4 bytes arrive; a stream ending early throws EOFException.
        in.readFully(frame, 4, length - 4);
        return frame;
    }
}

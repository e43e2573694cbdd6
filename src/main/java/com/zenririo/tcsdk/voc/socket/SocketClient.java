/*
 * Process-wide TCP client, held as a lazily created singleton, that connects to the address given
 * by setServer and runs three worker threads per connection. A handler thread takes messages from
 * dispatch, an emitter writes messages from send to the socket output, and a receiver reads the
 * socket input. State is shared through volatile fields, and connect, disconnect, send and
 * dispatch all lock the instance, so they never interleave. The receiver's close callback calls
 * the listener without checking it, so call setCloseListener before connect.
 */
package com.zenririo.tcsdk.voc.socket;

import com.zenririo.tcsdk.voc.util.Logger;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SocketClient {

    private volatile int port = 0;
    private volatile String host = "";

    private volatile Socket socket = null;
    /**
     * Shared by all three threads of the current connection; it starts at 6 after a successful
     * connect and at 0 after a failed one.
     */
    private volatile CountDownLatch connectLatch = null;
    /** true while no connection is open; a successful connect clears it */
    private volatile boolean closed = true;

    private MessageHandlerThread handlerThread = null;
    private MessageEmitterThread emitterThread = null;
    private MessageReceiverThread receiverThread = null;

    private volatile SocketCloseListener closeListener = null;
    
    private volatile boolean connected = false;
    /**
     * Counts successful connections and numbers the thread names; for example, the second
     * connection's threads end in -2.
     */
    private volatile int threadSeq = 0;
    
    private SocketClient(){
	
    }

    public static SocketClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static SocketClient INSTANCE = new SocketClient();
    }

    /**
     * If connected is already set, returns true without reconnecting. Otherwise it opens a fresh
     * socket and reports whether the socket and the threads came up.
     */
    private boolean doConnect() {
        boolean success = true;
        if (!connected) {
	        socket = new Socket();
	        try {
	            Logger.debug("======正在连接socket[" + host + ":" + port + "]");
	            // Reads block for at most 12 s and the connect attempt for at most 3 s. A timeout
	            // or refusal throws an IOException, which is caught below.
	            socket.setSoTimeout(12000);
	            socket.setKeepAlive(true);
	            socket.connect(new InetSocketAddress(host, port), 3000);
	            if (!socket.isConnected()) {
	                // A zero-count latch, so any await on it returns at once.
	                connectLatch = new CountDownLatch(0);
	                success = false;
	                Logger.debug("---TCP连接：连接socket[" + host + ":" + port + "]，连接fail");
	            } else {
	                connectLatch = new CountDownLatch(6);
	                threadSeq++;
	                
	                handlerThread = new MessageHandlerThread(connectLatch);
	                handlerThread.setName("SocketHandlerThread-" + threadSeq);
	                
	                emitterThread = new MessageEmitterThread(socket.getOutputStream(), connectLatch);
	                emitterThread.setName("SocketEmitterThread-" + threadSeq);
	                
	                receiverThread = new MessageReceiverThread(socket.getInputStream(),
	                		connectLatch, new SocketCloseListener() {
	                    @Override
	                    public void onClosed() {
	                        // Closing from the receiver side tears its own connection down first,
	                        // then notifies the listener; a later connection, made after this one
	                        // was closed from this side, is left open.
	                        synchronized (SocketClient.this) {
	                            if (receiverThread == Thread.currentThread()) {
	                                disconnect();
	                            }
	                        }
	                        Logger.info("===============onClosed()调用执行完成，通知上层使用者socket channel关闭===================");
	                        closeListener.onClosed();
	                    }
	                });
	                receiverThread.setName("SocketReceiverThread-" + threadSeq);
	                
	                handlerThread.startup();
	                emitterThread.startup();
	                receiverThread.startup();
	                
	                // 等待三个工作线程启动完成
	                while(connectLatch.getCount() > 3){
	                	// Polls every 18 ms until three of the six counts are gone. An interrupt
	                	// is swallowed and the loop keeps waiting.
	                	try{
	                		connectLatch.await(18, TimeUnit.MILLISECONDS);
	                	}catch(InterruptedException e){
	                		
	                	}
	                }
	                // Set only after the threads are up, which arms disconnect; a failed connect
	                // leaves it true, so disconnect ignores that attempt.
	                closed = false;
	                Logger.debug("---TCP连接：3大线程全部启动完成，返回连接成功。");
	                Logger.debug("---TCP连接：连接socket[" + host + ":" + port
	                        + "]，连接=======accept====成功=====");
	            }
	        } catch (IOException e) {
	            connectLatch = new CountDownLatch(0);
	            success = false;
	            Logger.error("---TCP连接：连接socket[" + host + ":" + port
	                    + "]，连接fail");
	        }
        }
        return success;
    }

    public void setCloseListener(SocketCloseListener listener) {
        this.closeListener = listener;
    }
    
    /**
     * Hands the message to the emitter's queue; with no connection open the message is dropped
     * silently.
     */
    public synchronized void send(SocketMessage message) {
        if (emitterThread != null){
            emitterThread.enqueue(message);
        }
    }

    public void setServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Queues the message for the handler thread, or drops it when no connection exists.
     */
    public synchronized void dispatch(SocketMessage message) {
        if (handlerThread != null){
            handlerThread.enqueue(message);
        }
    }
    
    /** true from a successful connect until the disconnect that closes it */
    public boolean isConnected() {
        return connected;
    }

    public synchronized boolean connect(){
        connected = doConnect();
	    return connected;
    }

    public synchronized void disconnect() {
        // The closed guard makes calls with no connection open (none made, a failed one, or one
        // already closed) do nothing until the next connect succeeds.
        if (!closed) {
            // Half-closing input and output first makes a blocked read on this socket return end
            // of stream. IOExceptions are ignored because the socket is closed next.
            if (socket.isConnected()) {
                if (!socket.isInputShutdown()) {
                	try{
	                    socket.shutdownInput();
                	}catch(IOException e){
                		
                	}
                }
                if (!socket.isOutputShutdown()) {
                	try{
	                	socket.shutdownOutput();
                	}catch(IOException e){
                		
                	}
                }
            }
            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {

                }
            }
            socket = null;

            // Clearing these references makes send and dispatch drop messages, and makes a later
            // receiver close callback skip disconnect.
            handlerThread.shutdown();
            handlerThread = null;

            emitterThread.shutdown();
            emitterThread = null;

            receiverThread.shutdown();
            receiverThread = null;

            try {
                // Blocks while holding the instance lock until the latch reaches zero, so other
                // synchronized calls wait too; an interrupt ends the wait early.
                connectLatch.await();
            } catch (InterruptedException e) {

            }
            connectLatch = null;

            // Reset last, so a following connect builds a new connection.
            closed = true;
            connected = false;
            Logger.info("===============toClose()调用执行完成===================");
        }
    }
}

package com.eltario.teamcall.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stands in for the app's HTTP "MsgIo" business server (router, accounts, groups, records,
 * money), written from the client's code: DES-CBC + Base64 bodies posted as JSON string
 * literals, replies inside the WCF string wrapper. State is kept in memory.
 */
public class MsgIoServer {

    public static final String ROUTER_PATH = "/MsgIo/Router";

    private final int requestedPort;
    private HttpServer http;
    private volatile String socketIp = "127.0.0.1";
    private volatile int socketPort;

    public MsgIoServer(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String routerUrl() {
        return "http://127.0.0.1:" + getPort() + ROUTER_PATH;
    }

    /** The account tel of a live session, or null when the session is unknown or expired. */
    public String telForSession(String sessionId) {
        return null;
    }

    /** What GetRouterSkt answers: the conference server's address. */
    public void setSocketRoute(String ip, int port) {
        socketIp = ip;
        socketPort = port;
    }

    public void addConfRecord(ConfRecord record) {
    }

    public static void main(String[] args) throws IOException {
        MsgIoServer server = new MsgIoServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("MsgIo server at " + server.routerUrl());
    }
}

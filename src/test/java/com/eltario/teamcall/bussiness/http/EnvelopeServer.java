/*
 * Runs a local HTTP endpoint for the client tests. The handler runs on the server's thread. For
 * each request it records the client port, checks that the body is a quoted string, decrypts it
 * into a JSON object kept in requests, and answers with the current reply encrypted through
 * DesUtils. Tests steer it through the public reply and status fields and stop it after use.
 */
package com.eltario.teamcall.bussiness.http;

import com.eltario.android.utils.DesUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: a MsgIo endpoint on 127.0.0.1 that decrypts each request body (a quoted Base64
 * DES text) and answers with {@link #reply}, encrypted the same way inside the WCF string wrapper.
 */
public class EnvelopeServer {
    /**
     * Read for each request, so a change a test makes between calls takes effect on the next one.
     */
    public volatile String reply = "{}";
    /**
     * Sent as the status of every answer; a failed request sets it to 500, and it stays so for
     * later requests.
     */
    public volatile int status = 200;
    /**
     * Copy-on-write lists let a test read them while the handler appends from the server's thread.
     */
    public final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    /** The client port of each request: one port for all means one kept-alive connection. */
    public final List<Integer> clientPorts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public EnvelopeServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] out = new byte[0];
                // Recorded before the body is checked, so failed requests are counted too.
                clientPorts.add(exchange.getRemoteAddress().getPort());
                try {
                    String body = read(exchange.getRequestBody());
                    if (!body.startsWith("\"") || !body.endsWith("\"")) {
                        throw new IllegalArgumentException("body is not a JSON string literal: " + body);
                    }
                    requests.add(new JsonParser().parse(DesUtils.decrypt(body.substring(1, body.length() - 1))).getAsJsonObject());
                    out = ("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">"
                            + DesUtils.encrypt(reply) + "</string>").getBytes("UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    status = 500;
                }
                // On failure out stays empty; a length of 0 makes HttpServer send a chunked body,
                // which closing the stream ends.
                exchange.sendResponseHeaders(status, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
    }

    public String url() {
        // The context is registered on the root, so any path reaches the handler; this one is only
        // what the client is given.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/MsgIo/Router";
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1 at the end of the body, then decodes the whole body as
        // UTF-8.
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}

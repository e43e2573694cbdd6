/*
 * Imitates the conference server over TCP. Each accepted connection is read on its own daemon
 * thread, and its frames are decoded with PacketDecoder and handled under the ConfServer lock. A
 * reply reuses the request's seq, sets cmd | 0x00020000 and carries an rlt. Notifies go out with
 * seq 0 to every connection logged in as the conference host. LOGIN accepts only a session that
 * MsgIoServer issued. Conferences are keyed by host tel and driven by one scheduled timer thread.
 * Each ended conference is handed to MsgIoServer.addConfRecord.
 */
package com.eltario.teamcall.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenririo.tcsdk.tlv.PacketDecoder;
import com.zenririo.tcsdk.tlv.PacketEncoder;
import com.zenririo.tcsdk.voc.socket.MessageReceiverThread;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the app's TCP conference server and the telephone network behind it (a server
 * that commands other machines): it speaks the app's own packet format (PacketEncoder/
 * PacketDecoder), logs clients in with the session the MsgIo server issued, answers every request
 * with the same seq and an rlt, and pushes the notifies the client handles. The called members
 * ring, then answer after a short delay; no call is placed anywhere. Each finished conference is
 * handed to the MsgIo server as a record.
 */
public class ConfServer {

    /** Member states (confmbstate) as the client shows them. */
    static final int MB_IDLE = 0;
    static final int MB_HUNG_UP = 1;
    static final int MB_RINGING = 2;
    static final int MB_CONNECTED = 3;
    /** Member modes (confmbmode): 1 while dialling, 2 speaking, 3 muted. */
    static final int MODE_DIAL = 1;
    static final int MODE_SPEAK = 2;

    /** Conference states (confstate.enumcode). */
    static final int CONF_IDLE = 1;
    static final int CONF_MAKING = 2;
    static final int CONF_IN = 3;

    static final long RING_DELAY_MS = 200;
    static final long ANSWER_DELAY_MS = 700;
    static final long SPEAK_PERIOD_MS = 1500;

    private static final int LOGIN = 0x83010203;
    private static final int HEART = 0x83011001;
    private static final int SEARCH = 0x80010001;
    private static final int CALL = 0x80010002;
    private static final int CLEAR = 0x80010003;
    private static final int ADD_MEMBER = 0x80010004;
    private static final int REMOVE_MEMBER = 0x80010005;
    private static final int CLEAR_MEMBER = 0x80010006;
    private static final int CALL_MEMBER = 0x80010007;
    private static final int GET_ALL_MEMBER_STATE = 0x80010009;
    private static final int SET_MEMBER_MODE = 0x8001000A;
    private static final int SET_REC_STATE = 0x8001000B;
    private static final int GET_CONF_STATE = 0x8001000C;

    private static final int NTY_SPEAKING = 0x8002000D;
    private static final int NTY_MEMBER_STATE = 0x8002000E;
    private static final int NTY_MEMBER_REMOVED = 0x8002000F;
    private static final int NTY_CONF_STATE = 0x80020010;
    private static final int NTY_CONF_CLEAR = 0x80020011;

    private final MsgIoServer msgIo;
    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    /** running conferences by host tel */
    private final Map<String, Conference> conferences = new HashMap<>();
    private ServerSocket serverSocket;
    private ScheduledExecutorService timers;
    private int nextConf = 1;

    public ConfServer(MsgIoServer msgIo, int port) {
        this.msgIo = msgIo;
        this.requestedPort = port;
    }

    /** Listens on 127.0.0.1 and tells the MsgIo server to route clients here. */
    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        timers = Executors.newSingleThreadScheduledExecutor();
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept(serverSocket);
            }
        }, "ConfServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        msgIo.setSocketRoute("127.0.0.1", getPort());
        log("listening at 127.0.0.1:" + getPort());
    }

    public synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
        timers.shutdownNow();
        for (Connection c : connections) {
            c.close();
        }
        log("stopped");
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                final Connection c = new Connection(server.accept());
                connections.add(c);
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        c.read();
                    }
                }, "ConfServer-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    // ---- Connections ----

    private class Connection {
        final Socket socket;
        final OutputStream out;
        String tel;
        long sessionId;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void read() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readInt();
                    byte[] frame = MessageReceiverThread.readFrame(in, length);
                    if (frame == null) {
                        log("bad frame length " + length);
                        break;
                    }
                    JsonObject packet = PacketDecoder.decode(frame);
                    synchronized (ConfServer.this) {
                        handle(this, packet);
                    }
                }
            } catch (SocketException e) {
                // closed by either side
            } catch (IOException e) {
                // end of stream
            } catch (RuntimeException e) {
                log("bad packet: " + e);
            }
            close();
        }

        void send(int seq, int cmdId, JsonObject service, JsonElement transId) {
            JsonObject header = new JsonObject();
            header.addProperty("pver", 1);
            JsonArray hdflag = new JsonArray();
            hdflag.add(0);
            hdflag.add(0);
            hdflag.add(0);
            header.add("hdflag", hdflag);
            header.addProperty("seq", seq);
            header.addProperty("sid", 1);
            header.addProperty("sver", 1);
            JsonObject transfer = new JsonObject();
            transfer.addProperty("srctype", 0);
            transfer.addProperty("srcid", 0);
            transfer.addProperty("desttype", 0);
            transfer.addProperty("destid", 0);
            JsonObject trans = new JsonObject();
            trans.add("transid", transId);
            trans.addProperty("sessionid", sessionId);
            trans.addProperty("userid", tel == null ? "0" : tel);
            JsonObject root = new JsonObject();
            root.add("header", header);
            root.add("transfer", transfer);
            root.addProperty("cmdid", cmdId & 0xFFFFFFFFL);
            root.add("trans", trans);
            root.add("service", service);
            byte[] bytes = PacketEncoder.encode(root);
            try {
                synchronized (out) {
                    out.write(bytes);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (connections.remove(this)) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                log("connection of " + (tel == null ? "nobody" : tel) + " closed");
            }
        }
    }

    // ---- Requests ----

    private void handle(Connection c, JsonObject packet) {
        int seq = packet.getAsJsonObject("header").get("seq").getAsInt();
        int cmd = (int) packet.get("cmdid").getAsLong();
        JsonObject in = packet.has("service") && packet.get("service").isJsonObject()
                ? packet.getAsJsonObject("service") : new JsonObject();
        int reply = cmd | 0x00020000;
        JsonObject out = new JsonObject();
        if (cmd == LOGIN) {
            String tel = msgIo.telForSession(MsgIoServer.str(in, "userid"));
            if (tel == null) {
                c.send(seq, reply, MsgIoServer.withRlt(out, -1, "会话无效"), zero());
                log("login refused: unknown session " + MsgIoServer.str(in, "userid"));
                return;
            }
            c.tel = tel;
            c.sessionId = 1 + random.nextInt(Integer.MAX_VALUE - 1);
            out.addProperty("sessionid", c.sessionId);
            c.send(seq, reply, MsgIoServer.withRlt(out, 1, "成功"), zero());
            log("login " + tel + " -> session " + c.sessionId);
            return;
        }
        if (c.tel == null) {
            c.send(seq, reply, MsgIoServer.withRlt(out, -1, "未登录"), zero());
            return;
        }
        if (cmd == HEART) {
            c.send(seq, reply, MsgIoServer.withRlt(out, 1, "成功"), zero());
            return;
        }
        Conference conf = conferences.get(c.tel);
        switch (cmd) {
            case SEARCH: {
                JsonObject state = new JsonObject();
                int code = conf == null ? CONF_IDLE : conf.state;
                state.addProperty("enumcode", code);
                state.addProperty("enumdesc", code == CONF_IDLE ? "空闲" : code == CONF_MAKING ? "呼叫中" : "会议中");
                out.add("confstate", state);
                c.send(seq, reply, MsgIoServer.withRlt(out, 1, "成功"), zero());
                return;
            }
            case CALL: {
                if (conf != null) {
                    c.send(seq, reply, MsgIoServer.withRlt(out, -2, "会议进行中"), zero());
                    return;
                }
                conf = new Conference(c.tel);
                conferences.put(c.tel, conf);
                c.send(seq, reply, MsgIoServer.withRlt(out, 1, "成功"), zero());
                log("conference " + conf.confSid + " of " + c.tel);
                conf.dial(c.tel);
                for (String tel : MsgIoServer.strings(in, "telnos")) {
                    conf.dial(tel);
                }
                return;
            }
            default:
                break;
        }
        if (conf == null) {
            c.send(seq, reply, MsgIoServer.withRlt(out, -3, "没有进行中的会议"), zero());
            return;
        }
        switch (cmd) {
            case CLEAR:
                c.send(seq, reply, MsgIoServer.withRlt(out, 1, "成功"), zero());
                conf.end(MsgIoServer.str(in, "cleardesc"));
                return;
            case ADD_MEMBER:
            case CALL_MEMBER:
                c.send(seq, reply, MsgIoServer.withRlt(out, 1, "成功"), zero());
                for (String tel : MsgIoServer.strings(in, "telnos")) {
                    conf.dial(tel);
                }
                return;
            case REMOVE_MEMBER:
                c.send(seq, reply, MsgIoServer.withRlt(out, 1, "成功"), zero());
                for (String tel : MsgIoServer.strings(in, "telnos")) {
                    conf.remove(tel);
                }
                return;
            case CLEAR_MEMBER:
                c.send(seq, reply, MsgIoServer.withRlt(out, 1, "成功"), zero());
                for (String tel : MsgIoServer.strings(in, "telnos")) {
                    conf.hangUp(tel);
                }
                return;
            case SET_MEMBER_MODE: {
                Member m = conf.members.get(MsgIoServer.str(in, "telno"));
                if (m == null) {
                    c.send(seq, reply, MsgIoServer.withRlt(out, -4, "成员不存在"), zero());
                    return;
                }
                c.send(seq, reply, MsgIoServer.withRlt(out, 1, "成功"), zero());
                conf.setMode(m, in.get("confmbmode").getAsInt());
                return;
            }
            case SET_REC_STATE:
                conf.recState = in.get("confrecstate").getAsInt();
                out.addProperty("confrecstate", conf.recState);
                c.send(seq, reply, MsgIoServer.withRlt(out, 1, "成功"), zero());
                return;
            case GET_ALL_MEMBER_STATE: {
                if (conf.members.isEmpty()) {
                    c.send(seq, reply, MsgIoServer.withRlt(out, -5, "没有成员"), zero());
                    return;
                }
                JsonArray members = new JsonArray();
                for (Member m : conf.members.values()) {
                    JsonObject item = new JsonObject();
                    item.add("member", m.toJson());
                    members.add(item);
                }
                out.addProperty("laststate", conf.state);
                out.add("members", members);
                c.send(seq, reply, MsgIoServer.withRlt(out, 1, "成功"), new JsonPrimitive(conf.nextTransId++));
                return;
            }
            case GET_CONF_STATE: {
                c.send(seq, reply, MsgIoServer.withRlt(out, 1, "成功"), zero());
                JsonObject nty = new JsonObject();
                nty.addProperty("mbcount", conf.members.size());
                nty.addProperty("confrecstate", conf.recState);
                nty.addProperty("confduration", (int) ((System.currentTimeMillis() - conf.startMs) / 1000));
                Integer sent = conf.logsSent.get(c);
                int from = sent == null ? 0 : sent;
                if (from < conf.record.logs.size()) {
                    JsonArray logs = new JsonArray();
                    for (ConfRecord.Log l : conf.record.logs.subList(from, conf.record.logs.size())) {
                        JsonObject log = new JsonObject();
                        log.addProperty("telno", l.tel);
                        log.addProperty("st", l.timeMs - BASE_1900);
                        log.addProperty("conflogstate", l.description);
                        JsonObject item = new JsonObject();
                        item.add("conflog", log);
                        logs.add(item);
                    }
                    nty.add("conflogs", logs);
                }
                conf.logsSent.put(c, conf.record.logs.size());
                c.send(0, NTY_CONF_STATE, nty, zero());
                return;
            }
            default:
                c.send(seq, reply, MsgIoServer.withRlt(out, -6, "不支持的命令"), zero());
        }
    }

    // ---- Conferences ----

    private static class Member {
        final String tel;
        int state = MB_IDLE;
        int mode = MODE_DIAL;
        /** bumped on each dial, so a stale answer of an earlier dial does nothing */
        int attempt;

        Member(String tel) {
            this.tel = tel;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("telno", tel);
            o.addProperty("confmbstate", state);
            o.addProperty("confmbmode", mode);
            return o;
        }
    }

    private class Conference {
        final String hostTel;
        final String confSid;
        final long startMs = System.currentTimeMillis();
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<Connection, Integer> logsSent = new HashMap<>();
        final ConfRecord record;
        int state = CONF_MAKING;
        int recState = 0;
        long nextTransId = 1;
        int speakTurn = 0;
        final ScheduledFuture<?> speaking;

        Conference(String hostTel) {
            this.hostTel = hostTel;
            this.confSid = String.format(Locale.ROOT, "C%d%04d", startMs, nextConf++);
            this.record = new ConfRecord(hostTel, confSid, startMs, 0);
            speaking = timers.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    synchronized (ConfServer.this) {
                        speakTick();
                    }
                }
            }, SPEAK_PERIOD_MS, SPEAK_PERIOD_MS, TimeUnit.MILLISECONDS);
        }

        boolean live() {
            return conferences.get(hostTel) == this;
        }

        /**
         * No call is placed. A dialled member only moves to ringing after RING_DELAY_MS and then
         * to connected ANSWER_DELAY_MS later, so every member answers, unlike a real telephone
         * network, where a call can go unanswered or fail.
         */
        void dial(String tel) {
            Member m = members.get(tel);
            if (m == null) {
                m = new Member(tel);
                members.put(tel, m);
            } else if (m.state == MB_RINGING || m.state == MB_CONNECTED) {
                return;
            }
            final Member member = m;
            final int attempt = ++m.attempt;
            later(RING_DELAY_MS, new Runnable() {
                @Override
                public void run() {
                    if (member.attempt != attempt || members.get(member.tel) != member) {
                        return;
                    }
                    member.state = MB_RINGING;
                    member.mode = MODE_DIAL;
                    addLog(member.tel, "[name]振铃");
                    notifyMember(member);
                    later(ANSWER_DELAY_MS, new Runnable() {
                        @Override
                        public void run() {
                            if (member.attempt != attempt || members.get(member.tel) != member
                                    || member.state != MB_RINGING) {
                                return;
                            }
                            member.state = MB_CONNECTED;
                            member.mode = MODE_SPEAK;
                            state = CONF_IN;
                            addLog(member.tel, "[name]已接通");
                            notifyMember(member);
                        }
                    });
                }
            });
        }

        void later(long delayMs, final Runnable job) {
            timers.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (ConfServer.this) {
                        if (live()) {
                            job.run();
                        }
                    }
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        }

        void hangUp(String tel) {
            Member m = members.get(tel);
            if (m == null || m.state == MB_HUNG_UP) {
                return;
            }
            m.attempt++;
            m.state = MB_HUNG_UP;
            addLog(tel, "[name]已挂断");
            notifyMember(m);
        }

        void remove(String tel) {
            Member m = members.remove(tel);
            if (m == null) {
                return;
            }
            m.attempt++;
            addLog(tel, "[name]被移出会议");
            JsonObject nty = new JsonObject();
            nty.addProperty("telno", tel);
            push(NTY_MEMBER_REMOVED, nty);
        }

        void setMode(Member m, int mode) {
            m.mode = mode;
            addLog(m.tel, mode == MODE_SPEAK ? "[name]可发言" : "[name]被静音");
            notifyMember(m);
        }

        /**
         * Speech is not detected from audio. Each tick simply names the next connected member in
         * MODE_SPEAK in turn, so NTY_SPEAKING cycles through them whether or not anyone talks.
         */
        void speakTick() {
            if (!live()) {
                speaking.cancel(false);
                return;
            }
            List<Member> speakers = new ArrayList<>();
            for (Member m : members.values()) {
                if (m.state == MB_CONNECTED && m.mode == MODE_SPEAK) {
                    speakers.add(m);
                }
            }
            if (speakers.isEmpty()) {
                return;
            }
            JsonObject nty = new JsonObject();
            nty.addProperty("telno", speakers.get(speakTurn++ % speakers.size()).tel);
            push(NTY_SPEAKING, nty);
        }

        void end(String clearDesc) {
            conferences.remove(hostTel);
            speaking.cancel(false);
            String desc = clearDesc.isEmpty() ? "会议已结束" : clearDesc;
            for (Member m : members.values()) {
                if (m.state != MB_HUNG_UP) {
                    m.state = MB_HUNG_UP;
                    addLog(m.tel, "[name]已挂断");
                }
            }
            record.endMs = System.currentTimeMillis();
            record.clearDesc = desc;
            record.logDesc = members.size() + "人参加会议";
            // The address always points at MsgIoServer's generated WAV, which holds only silence.
            // Nothing is recorded here, and SET_REC_STATE only stores the value it is sent.
            record.recordUrl = msgIo.recordingUrl(confSid);
            msgIo.addConfRecord(record);
            JsonObject nty = new JsonObject();
            nty.addProperty("cleardesc", desc);
            push(NTY_CONF_CLEAR, nty);
            log("conference " + confSid + " ended: " + desc);
        }

        void addLog(String tel, String description) {
            record.addLog(tel, System.currentTimeMillis(), description);
        }

        void notifyMember(Member m) {
            push(NTY_MEMBER_STATE, m.toJson());
        }

        void push(int cmdId, JsonObject service) {
            for (Connection c : connections) {
                if (hostTel.equals(c.tel)) {
                    c.send(0, cmdId, service, zero());
                }
            }
        }
    }

    // ---- Helpers ----

    private static final long BASE_1900 = base1900();

    /** Times go out as millisecond offsets from 1900-01-01 00:00:00 local time. */
    private static long base1900() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse("1900-01-01 00:00:00").getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonElement zero() {
        return new JsonPrimitive(0);
    }

    private static void log(String line) {
        System.out.println("[ConfServer] " + line);
    }
}

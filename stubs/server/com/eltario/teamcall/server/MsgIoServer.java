/*
 * Imitates the MsgIo HTTP server, with all state kept in memory. handleMsgIo unwraps a JSON string
 * body, decrypts it with DesUtils and dispatches on cmdid under the object's lock. It encrypts the
 * reply and wraps it in the WCF string element. The routing, config, version, SMS-code, password
 * and login commands need no session. Every other command finds its account through
 * trans.sessionid, the same session table that ConfServer's login checks through telForSession.
 * Conference records come in through addConfRecord and go out one per GetFullVocConfLog call.
 */
package com.eltario.teamcall.server;

import com.eltario.android.utils.DesUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's HTTP "MsgIo" business server (router, accounts, groups, records,
 * money), written from the client's code: DES-CBC + Base64 bodies posted as JSON string
 * literals, replies inside the WCF string wrapper. State is kept in memory; every answer is
 * computed from what was sent. Money is a billing stand-in: balances start at 0, orders are
 * never paid, and only {@link #credit} (not reachable over the wire) adds to a balance.
 */
public class MsgIoServer {

    public static final String ROUTER_PATH = "/MsgIo/Router";
    public static final String WEB_PATH = "/web/";
    public static final String APK_PATH = "/apk/teamcall.apk";
    public static final String REC_PATH = "/rec/";

    static final String WCF_OPEN = "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">";
    static final String WCF_CLOSE = "</string>";

    static final int SCENE_RESET = 2;
    static final int SCENE_REGISTER = 3;
    static final int SESSION_HOURS = 24;
    static final String CONFIG_VERSION = "1";
    /** The router type the routes answer: the app searches for a running conference only under "103". */
    static final String ROUTER_TYPE = "103";
    /** Below this balance (in cents) a call is still allowed but a note is shown. */
    static final long LOW_BALANCE_CENTS = 500;

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    static class Account {
        String tel;
        String userId;
        String pwd;
        String name;
        String clientId;
        String referralCode;
        String referredBy;
        long balanceCents;
        long groupVersion;
        /** The last call record delivered to this account's phone; ConfLogMarkDiff resets it. */
        long confLogMark;
        final Map<String, Group> groups = new LinkedHashMap<>();
    }

    static class Group {
        String id;
        String name;
        List<String> tels = new ArrayList<>();
    }

    static class SmsCode {
        String code;
        String guid;
        boolean verified;
    }

    static class Session {
        String tel;
        long expiresAt;
    }

    static class StoredRecord {
        int seqId;
        int firstLogSeq;
        ConfRecord record;
    }

    private final int requestedPort;
    private HttpServer http;
    private ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, SmsCode> smsCodes = new HashMap<>();
    private final Map<Long, Session> sessions = new HashMap<>();
    private final List<StoredRecord> records = new ArrayList<>();
    private final List<String> feedbacks = new ArrayList<>();
    private int nextUserId = 10001;
    private int nextGroupId = 1;
    private int nextRecordSeq = 1;
    private int nextLogSeq = 1;
    private volatile String socketIp = "127.0.0.1";
    private volatile int latestVersionCode = 1;
    private volatile String latestVersionName = "1.0";
    private volatile boolean latestForced = false;
    private volatile int socketPort;

    public MsgIoServer(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/MsgIo/", this::handleMsgIo);
        http.createContext(WEB_PATH, this::handleWeb);
        http.createContext(APK_PATH, this::handleApk);
        http.createContext(REC_PATH, this::handleRecording);
        http.start();
        log("listening at " + routerUrl());
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
            log("stopped");
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String routerUrl() {
        return baseUrl() + ROUTER_PATH;
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The account tel of a live session, or null when the session is unknown or expired. */
    public synchronized String telForSession(String sessionId) {
        try {
            Session session = sessions.get(Long.parseLong(sessionId.trim()));
            if (session == null || session.expiresAt < System.currentTimeMillis()) {
                return null;
            }
            return session.tel;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Publishes a new app version: CheckVersion answers 3 (forced) or 2 (optional) to older clients. */
    public void publish(int versionCode, String versionName, boolean forced) {
        latestVersionCode = versionCode;
        latestVersionName = versionName;
        latestForced = forced;
    }

    /** What GetRouterSkt answers: the conference server's address. */
    public void setSocketRoute(String ip, int port) {
        socketIp = ip;
        socketPort = port;
        log("socket route " + ip + ":" + port);
    }

    /** The address the recording of a conference is served at. */
    public String recordingUrl(String confSid) {
        return baseUrl() + REC_PATH + confSid + ".wav";
    }

    public synchronized void addConfRecord(ConfRecord record) {
        StoredRecord stored = new StoredRecord();
        stored.seqId = nextRecordSeq++;
        stored.firstLogSeq = nextLogSeq;
        nextLogSeq += record.logs.size();
        stored.record = record;
        records.add(stored);
        log("record " + stored.seqId + " of conference " + record.confSid + " hosted by " + record.hostTel
                + " with " + record.memberTels);
    }

    /** The last SMS code "sent" to a tel, or null. */
    public synchronized String lastSmsCode(String tel) {
        SmsCode last = null;
        for (Map.Entry<String, SmsCode> e : smsCodes.entrySet()) {
            if (e.getKey().startsWith(tel + "/")) {
                last = e.getValue();
            }
        }
        return last == null ? null : last.code;
    }

    /** The referral code an account gives to the people it invites, or null. */
    public synchronized String referralCodeOf(String tel) {
        Account account = accounts.get(tel);
        return account == null ? null : account.referralCode;
    }

    /** Adds money to an account's balance; the billing stand-in's only way to credit. */
    public synchronized void credit(String tel, double amount) {
        Account account = accounts.get(tel);
        if (account == null) {
            throw new IllegalArgumentException("no account " + tel);
        }
        account.balanceCents += Math.round(amount * 100);
        log("credited " + amount + " to " + tel + ", balance " + account.balanceCents / 100.0);
    }

    // ---- HTTP ----

    private void handleMsgIo(HttpExchange exchange) throws IOException {
        String reply;
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            if (body.startsWith("\"")) {
                body = JsonParser.parseString(body).getAsString();
            }
            JsonObject request = JsonParser.parseString(DesUtils.decrypt(body)).getAsJsonObject();
            JsonObject service;
            synchronized (this) {
                service = dispatch(request);
            }
            JsonObject whole = new JsonObject();
            whole.addProperty("cmdid", request.get("cmdid").getAsLong());
            whole.add("service", service);
            reply = WCF_OPEN + DesUtils.encrypt(GSON.toJson(whole)).replace("\n", "") + WCF_CLOSE;
        } catch (Exception e) {
            log("bad request: " + e);
            send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private void handleWeb(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(WEB_PATH.length());
        String query = exchange.getRequestURI().getQuery();
        String page = path;
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("webtype=")) {
                    String type = pair.substring("webtype=".length());
                    page = "1".equals(type) ? "wallet" : "2".equals(type) ? "agreement" : "3".equals(type) ? "help" : path;
                }
            }
        }
        log("web page " + page);
        // Every path under WEB_PATH gets the same generated placeholder page with only its title
        // changed, whereas the pay, agreement and help addresses in appConfig would need real
        // content from a real server.
        String html = "<html><head><meta charset=\"utf-8\"><title>" + page + "</title></head><body><h1>TeamCall " + page
                + "</h1><p>Stand-in page: " + page + "</p></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void handleApk(HttpExchange exchange) throws IOException {
        log("apk download");
        // The body is a short UTF-8 text line rather than an installable package, even though the
        // content type names an Android package, so an update download cannot be installed.
        send(exchange, 200, "application/vnd.android.package-archive",
                ("TeamCall " + latestVersionName + " update stand-in\n").getBytes(StandardCharsets.UTF_8));
    }

    /** A conference's recording: silence as long as the conference (8 kHz, 8-bit mono WAV). */
    private void handleRecording(HttpExchange exchange) throws IOException {
        String sid = exchange.getRequestURI().getPath().substring(REC_PATH.length()).replace(".wav", "");
        long ms = -1;
        synchronized (this) {
            for (StoredRecord stored : records) {
                if (stored.record.confSid.equals(sid)) {
                    ms = stored.record.endMs - stored.record.startMs;
                }
            }
        }
        log("recording " + sid + (ms < 0 ? ": none" : ""));
        if (ms < 0) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        int size = (int) (ms * 8);
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        while (wav.hasRemaining()) {
            wav.put((byte) 0x80);
        }
        send(exchange, 200, "audio/wav", wav.array());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- Commands ----

    private JsonObject dispatch(JsonObject request) {
        long cmd = request.get("cmdid").getAsLong();
        JsonObject trans = request.has("trans") && request.get("trans").isJsonObject()
                ? request.getAsJsonObject("trans") : new JsonObject();
        JsonObject in = request.has("service") && request.get("service").isJsonObject()
                ? request.getAsJsonObject("service") : new JsonObject();
        JsonObject out = new JsonObject();
        switch ((int) cmd) {
            case 0x83010002: // GetRouterList
                JsonArray routers = new JsonArray();
                routers.add(routerUrl());
                out.add("routers", routers);
                return ok(out, "GetRouterList -> " + routers);
            case 0x83010004: // GetRouterHttp
                out.addProperty("httpservurl", routerUrl());
                out.addProperty("routertype", ROUTER_TYPE);
                return ok(out, "GetRouterHttp " + str(in, "telno") + " -> " + routerUrl());
            case 0x83010005: // GetRouterSkt
                out.addProperty("sktservip", socketIp);
                out.addProperty("sktservport", socketPort);
                out.addProperty("routertype", ROUTER_TYPE);
                return ok(out, "GetRouterSkt " + str(in, "telno") + " -> " + socketIp + ":" + socketPort);
            case 0x83010100: // GetAllAppCfg
                out.addProperty("sercfgver", CONFIG_VERSION);
                out.addProperty("appcfginfo", GSON.toJson(appConfig()));
                return ok(out, "GetAllAppCfg (client has " + str(in, "appcfgver") + ") -> " + CONFIG_VERSION);
            case 0x83010101: // CheckVersion
                return checkVersion(in, out);
            case 0x83010201: // GetVerCode
                return getVerCode(in, out);
            case 0x83010205: // CheckVerifyCode
                return checkVerifyCode(in, out);
            case 0x83010206: // SetNewPwd
                return setNewPwd(in, out);
            case 0x83010204: // App_SetPwd
                return setPwd(in, out);
            case 0x83010203: // App_Login
                return login(in, out);
            default:
                break;
        }
        Account account = accountForSession(trans);
        if (account == null) {
            return fail(out, -99, "会话已失效", "cmd " + cmd + ": unknown or expired session " + str(trans, "sessionid"));
        }
        switch ((int) cmd) {
            case 0x83010302: // UpdateUserInfo
                account.name = str(in, "name");
                return ok(out, "UpdateUserInfo " + account.tel + " name " + account.name);
            case 0x83010102: // UserFeedBack
                feedbacks.add(account.tel + ": " + str(in, "fbtext"));
                return ok(out, "UserFeedBack " + account.tel + ": " + str(in, "fbtext"));
            case 0x83010306: // GetReferralCode: the code this account has entered, "" when none
                Account referrer = account.referredBy == null ? null : accounts.get(account.referredBy);
                out.addProperty("referralcode", referrer == null ? "" : referrer.referralCode);
                return ok(out, "GetReferralCode " + account.tel + " -> " + (referrer == null ? "none" : referrer.referralCode));
            case 0x83010305: // AddReferralCode
                return addReferralCode(account, in, out);
            case 0x83010702: // GetRegisterUser
                return getRegisterUser(in, out);
            case 0x83010701: // GetFirstMF
                return getFirstMF(account, out);
            case 0x83010303: // SearchBalance
                JsonObject balance = new JsonObject();
                balance.addProperty("", account.balanceCents / 100);
                out.add("balance", balance);
                return ok(out, "SearchBalance " + account.tel + " -> " + account.balanceCents / 100.0);
            case 0x83010301: // CheckBalance
                return checkBalance(account, out);
            // Every order is reported unpaid whatever orderid is sent, so payment never raises a
            // balance. Only credit, called in-process, adds money.
            case 0x85011003: // PayQueryOrder
                JsonObject payrlt = new JsonObject();
                payrlt.addProperty("enumcode", 0);
                payrlt.addProperty("enumdesc", "未支付");
                out.add("payrlt", payrlt);
                return ok(out, "PayQueryOrder " + str(in, "orderid") + " -> unpaid");
            case 0x83010401: // GetGroupVer
                out.addProperty("sgver", account.groupVersion);
                return ok(out, "GetGroupVer " + account.tel + " (client " + str(in, "cgver") + ") -> " + account.groupVersion);
            case 0x83010402: // GetGroups
                return getGroups(account, out);
            case 0x83010403: // AddGroup
                return addGroup(account, in, out);
            case 0x83010404: // DelGroup
            case 0x83010405: // UpdateGroupMember
            case 0x83010406: // UpdateGroupInfo
                return changeGroup(cmd, account, in, out);
            case 0x83010501: // GetFullVocConfLog
                return getFullVocConfLog(account, in, out);
            case 0x83010503: // ConfLogMarkDiff
                account.confLogMark = 0;
                return ok(out, "ConfLogMarkDiff " + account.tel);
            default:
                return fail(out, 0, "不支持的命令", "unknown command " + cmd);
        }
    }

    private JsonObject appConfig() {
        String web = baseUrl() + WEB_PATH;
        JsonObject cfg = new JsonObject();
        cfg.addProperty("WebpayUrl", web + "pay");
        cfg.addProperty("Webrouter", web + "router.ashx");
        cfg.addProperty("FeaturesUrl", web + "features");
        cfg.addProperty("AgreementUrl", web + "agreement");
        cfg.addProperty("HelpUrl", web + "help");
        cfg.addProperty("ConfMaxMembers", 16);
        cfg.addProperty("ConfMinMembers", 2);
        cfg.addProperty("ConfLogMaxCount", 100);
        JsonArray names = new JsonArray();
        names.add("小会");
        JsonArray phones = new JsonArray();
        phones.add("01000000001");
        phones.add("01000000002");
        cfg.add("incomingnames", names);
        cfg.add("incomingphones", phones);
        cfg.addProperty("othersms", "我([telno])[name]邀您参加电话会议，请接听来电显示为[calltelno]的小会来电。");
        cfg.addProperty("appointmentsms",
                "我([telno])[name]邀您于[time]参加电话会议，主题为\"[theme]\"，请届时接听来电显示为[calltelno]的小会来电。");
        return cfg;
    }

    private JsonObject checkVersion(JsonObject in, JsonObject out) {
        int bver;
        try {
            bver = Integer.parseInt(str(in, "bver").trim());
        } catch (NumberFormatException e) {
            bver = 0;
        }
        int flag = bver >= latestVersionCode ? 1 : latestForced ? 3 : 2;
        out.addProperty("verupflag", flag);
        out.addProperty("vername", latestVersionName);
        out.addProperty("verdesc", "TeamCall " + latestVersionName);
        out.addProperty("apkurl", baseUrl() + APK_PATH);
        return ok(out, "CheckVersion " + bver + " -> verupflag " + flag);
    }

    private JsonObject getVerCode(JsonObject in, JsonObject out) {
        String tel = str(in, "telno");
        int scene = num(in, "vscene");
        if (tel.isEmpty()) {
            return fail(out, 0, "手机号码为空", "GetVerCode without a tel");
        }
        if (scene == SCENE_REGISTER && accounts.containsKey(tel)) {
            return fail(out, 0, "该号码已注册", "GetVerCode " + tel + ": already registered");
        }
        if (scene != SCENE_REGISTER && !accounts.containsKey(tel)) {
            return fail(out, 0, "该号码未注册", "GetVerCode " + tel + ": not registered");
        }
        // No SMS is sent. The four-digit code is only written to the log by ok() and kept for
        // lastSmsCode, whereas a real verification service texts it to the phone.
        SmsCode code = new SmsCode();
        code.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        code.guid = UUID.randomUUID().toString().replace("-", "");
        smsCodes.remove(tel + "/" + scene);
        smsCodes.put(tel + "/" + scene, code);
        out.addProperty("guid", code.guid);
        return ok(out, "GetVerCode " + tel + " scene " + scene + ": SMS code " + code.code);
    }

    private JsonObject checkVerifyCode(JsonObject in, JsonObject out) {
        String tel = str(in, "telno");
        int scene = num(in, "vscene");
        SmsCode code = smsCodes.get(tel + "/" + scene);
        if (code == null || !code.guid.equals(str(in, "guid")) || !code.code.equals(str(in, "vcode"))) {
            return fail(out, 0, "验证码错误", "CheckVerifyCode " + tel + ": wrong code");
        }
        code.verified = true;
        return ok(out, "CheckVerifyCode " + tel + " scene " + scene + ": ok");
    }

    private JsonObject setNewPwd(JsonObject in, JsonObject out) {
        String tel = str(in, "telno");
        String guid = str(in, "guid");
        String pwd = str(in, "enpwd");
        for (int scene : new int[]{SCENE_REGISTER, SCENE_RESET}) {
            SmsCode code = smsCodes.get(tel + "/" + scene);
            if (code == null || !code.verified || !code.guid.equals(guid)) {
                continue;
            }
            if (pwd.isEmpty()) {
                return fail(out, 0, "密码为空", "SetNewPwd " + tel + ": empty password");
            }
            smsCodes.remove(tel + "/" + scene);
            Account account = accounts.get(tel);
            if (scene == SCENE_REGISTER) {
                if (account != null) {
                    return fail(out, 0, "该号码已注册", "SetNewPwd " + tel + ": already registered");
                }
                account = new Account();
                account.tel = tel;
                account.userId = String.valueOf(nextUserId++);
                account.name = tel;
                account.referralCode = newReferralCode();
                accounts.put(tel, account);
                account.pwd = pwd;
                return ok(out, "SetNewPwd " + tel + ": account " + account.userId + " created");
            }
            if (account == null) {
                return fail(out, 0, "该号码未注册", "SetNewPwd " + tel + ": not registered");
            }
            account.pwd = pwd;
            return ok(out, "SetNewPwd " + tel + ": password reset");
        }
        return fail(out, 0, "验证码未校验", "SetNewPwd " + tel + ": no verified code for guid " + guid);
    }

    private JsonObject setPwd(JsonObject in, JsonObject out) {
        String tel = str(in, "telno");
        int scene = num(in, "vscene");
        String pwd = str(in, "enpwd");
        SmsCode code = smsCodes.get(tel + "/" + scene);
        Account account = accounts.get(tel);
        if (account == null) {
            return fail(out, 0, "该号码未注册", "App_SetPwd " + tel + ": not registered");
        }
        if (code == null || !code.guid.equals(str(in, "guid")) || !code.code.equals(str(in, "vcode"))) {
            return fail(out, 0, "验证码错误", "App_SetPwd " + tel + ": wrong code");
        }
        if (pwd.isEmpty()) {
            return fail(out, 0, "密码为空", "App_SetPwd " + tel + ": empty password");
        }
        smsCodes.remove(tel + "/" + scene);
        account.pwd = pwd;
        return ok(out, "App_SetPwd " + tel + ": password changed");
    }

    private JsonObject login(JsonObject in, JsonObject out) {
        boolean auto = num(in, "autologin") == 1;
        String id = str(in, "userid");
        Account account = null;
        if (auto) {
            for (Account a : accounts.values()) {
                if (a.userId.equals(id)) {
                    account = a;
                }
            }
        } else {
            account = accounts.get(id);
        }
        if (account == null) {
            return fail(out, 0, "账号不存在", "App_Login " + id + ": no such account");
        }
        if (!account.pwd.equals(str(in, "enpwd"))) {
            return fail(out, 0, "账号或密码错误", "App_Login " + id + ": wrong password");
        }
        String clientId = str(in, "clientid");
        boolean diffClient = account.clientId != null && !account.clientId.equals(clientId);
        account.clientId = clientId;
        long sessionId;
        do {
            sessionId = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        } while (sessions.containsKey(sessionId));
        Session session = new Session();
        session.tel = account.tel;
        session.expiresAt = System.currentTimeMillis() + SESSION_HOURS * 3600_000L;
        sessions.put(sessionId, session);
        out.addProperty("sessionid", sessionId);
        out.addProperty("name", account.name);
        out.addProperty("userid", account.userId);
        out.addProperty("telno", account.tel);
        out.addProperty("sessionexpire", SESSION_HOURS);
        out.addProperty("isdiffclient", diffClient);
        return ok(out, "App_Login " + account.tel + (auto ? " (auto)" : "") + " -> session " + sessionId);
    }

    private Account accountForSession(JsonObject trans) {
        String tel = telForSession(str(trans, "sessionid"));
        return tel == null ? null : accounts.get(tel);
    }

    private JsonObject addReferralCode(Account account, JsonObject in, JsonObject out) {
        String code = str(in, "referralcode");
        if (account.referredBy != null) {
            return fail(out, 0, "已填写过推荐码", "AddReferralCode " + account.tel + ": already has one");
        }
        for (Account owner : accounts.values()) {
            if (code.equals(owner.referralCode)) {
                if (owner == account) {
                    return fail(out, 0, "不能填写自己的推荐码", "AddReferralCode " + account.tel + ": own code");
                }
                account.referredBy = owner.tel;
                return ok(out, "AddReferralCode " + account.tel + " referred by " + owner.tel);
            }
        }
        return fail(out, 0, "推荐码不存在", "AddReferralCode " + account.tel + ": no code " + code);
    }

    private JsonObject getRegisterUser(JsonObject in, JsonObject out) {
        JsonArray infos = new JsonArray();
        for (String tel : strings(in, "telnos")) {
            if (accounts.containsKey(tel)) {
                JsonObject info = new JsonObject();
                info.addProperty("telno", tel);
                JsonObject item = new JsonObject();
                item.add("userinfo", info);
                infos.add(item);
            }
        }
        out.add("userinfos", infos);
        return ok(out, "GetRegisterUser " + strings(in, "telnos").size() + " tels -> " + infos.size() + " registered");
    }

    private JsonObject getFirstMF(Account account, JsonObject out) {
        Set<String> met = new LinkedHashSet<>();
        for (StoredRecord stored : records) {
            ConfRecord r = stored.record;
            if (account.tel.equals(r.hostTel) || r.memberTels.contains(account.tel)) {
                List<String> tels = new ArrayList<>(r.memberTels);
                tels.add(r.hostTel);
                for (String tel : tels) {
                    if (!account.tel.equals(tel) && accounts.containsKey(tel)) {
                        met.add(tel);
                    }
                }
            }
        }
        JsonArray telnos = new JsonArray();
        for (String tel : met) {
            telnos.add(tel);
        }
        out.add("telnos", telnos);
        return ok(out, "GetFirstMF " + account.tel + " -> " + met);
    }

    private JsonObject checkBalance(Account account, JsonObject out) {
        boolean allow = account.balanceCents > 0;
        boolean note = account.balanceCents < LOW_BALANCE_CENTS;
        String text = !allow ? "余额不足，请充值后再拨打" : note ? "余额较低，请及时充值" : "";
        out.addProperty("allowcall", allow);
        out.addProperty("noteshow", note);
        out.addProperty("notestr", text);
        return ok(out, "CheckBalance " + account.tel + " balance " + account.balanceCents / 100.0 + " -> allowcall " + allow);
    }

    private JsonObject getGroups(Account account, JsonObject out) {
        JsonArray groups = new JsonArray();
        for (Group group : account.groups.values()) {
            JsonObject g = new JsonObject();
            g.addProperty("groupid", group.id);
            g.addProperty("name", group.name);
            JsonArray tels = new JsonArray();
            for (String tel : group.tels) {
                tels.add(tel);
            }
            g.add("telnos", tels);
            groups.add(g);
        }
        out.add("groups", groups);
        out.addProperty("sgver", account.groupVersion);
        return ok(out, "GetGroups " + account.tel + " -> " + groups.size() + " groups");
    }

    private JsonObject addGroup(Account account, JsonObject in, JsonObject out) {
        Group group = new Group();
        group.id = String.valueOf(nextGroupId++);
        group.name = str(in, "name");
        group.tels = strings(in, "telnos");
        account.groups.put(group.id, group);
        account.groupVersion++;
        out.addProperty("groupid", group.id);
        return ok(out, "AddGroup " + account.tel + " \"" + group.name + "\" " + group.tels + " -> " + group.id
                + ", version " + account.groupVersion);
    }

    private JsonObject changeGroup(long cmd, Account account, JsonObject in, JsonObject out) {
        String id = str(in, "groupid");
        Group group = account.groups.get(id);
        if (group == null) {
            return fail(out, 0, "群组不存在", "group command " + cmd + " " + account.tel + ": no group " + id);
        }
        String what;
        if ((int) cmd == 0x83010404) {
            account.groups.remove(id);
            what = "DelGroup " + id;
        } else if ((int) cmd == 0x83010405) {
            group.tels = strings(in, "telnos");
            what = "UpdateGroupMember " + id + " " + group.tels;
        } else {
            group.name = str(in, "name");
            what = "UpdateGroupInfo " + id + " \"" + group.name + "\"";
        }
        account.groupVersion++;
        return ok(out, what + " (" + account.tel + "), version " + account.groupVersion);
    }

    private JsonObject getFullVocConfLog(Account account, JsonObject in, JsonObject out) {
        long after;
        try {
            after = Long.parseLong(str(in, "sucid").trim());
        } catch (NumberFormatException e) {
            after = account.confLogMark; // a blank sucid goes on from what the phone already has
        }
        List<StoredRecord> mine = new ArrayList<>();
        for (StoredRecord stored : records) {
            ConfRecord r = stored.record;
            if (stored.seqId > after && (account.tel.equals(r.hostTel) || r.memberTels.contains(account.tel))) {
                mine.add(stored);
            }
        }
        if (mine.isEmpty()) {
            out.addProperty("seqid", 0);
            out.add("nextid", JsonNull.INSTANCE);
            out.add("calllogs", new JsonArray());
            return ok(out, "GetFullVocConfLog " + account.tel + " after " + after + " -> none");
        }
        StoredRecord stored = mine.get(0);
        account.confLogMark = Math.max(account.confLogMark, stored.seqId);
        ConfRecord r = stored.record;
        long base = base1900();
        out.addProperty("seqid", stored.seqId);
        if (mine.size() > 1) {
            out.addProperty("nextid", mine.get(1).seqId);
        } else {
            out.add("nextid", JsonNull.INSTANCE);
        }
        out.addProperty("confsid", r.confSid);
        JsonArray logs = new JsonArray();
        int logSeq = stored.firstLogSeq;
        for (ConfRecord.Log l : r.logs) {
            JsonObject log = new JsonObject();
            // the live notices name the member as "[name]"; a record's row shows the name apart
            log.addProperty("calllogdesc", l.description.replace("[name]", ""));
            log.addProperty("seqid", String.valueOf(logSeq++));
            log.addProperty("st", l.timeMs - base);
            log.addProperty("", l.timeMs);
            log.addProperty("telno", l.tel);
            logs.add(log);
        }
        out.add("calllogs", logs);
        out.addProperty("calllen", String.valueOf(Math.max(0, (r.endMs - r.startMs) / 1000)));
        out.addProperty("cleardesc", r.clearDesc);
        out.addProperty("conflogdesc", r.logDesc);
        out.addProperty("confmastertel", r.hostTel);
        out.addProperty("confmbmode", r.mode);
        out.addProperty("st", r.startMs - base);
        out.addProperty("et", r.endMs - base);
        // The client adds the blank key to a blank base date, so it reads it as plain epoch ms.
        out.addProperty("", r.startMs);
        if (r.recordUrl != null) {
            out.addProperty("confrecordurl", r.recordUrl);
        }
        return ok(out, "GetFullVocConfLog " + account.tel + " after " + after + " -> " + stored.seqId
                + " (" + r.confSid + ", " + r.logs.size() + " logs)");
    }

    /** Times go out as millisecond offsets from 1900-01-01 00:00:00 local time. */
    private static long base1900() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse("1900-01-01 00:00:00").getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newReferralCode() {
        String code;
        boolean taken;
        do {
            code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
            taken = false;
            for (Account a : accounts.values()) {
                taken |= code.equals(a.referralCode);
            }
        } while (taken);
        return code;
    }

    // ---- Helpers ----

    private static JsonObject ok(JsonObject out, String what) {
        log(what);
        return withRlt(out, 1, "成功");
    }

    private static JsonObject fail(JsonObject out, int code, String desc, String what) {
        log(what + " -> " + code + " " + desc);
        return withRlt(out, code, desc);
    }

    static JsonObject withRlt(JsonObject out, int code, String desc) {
        JsonObject rlt = new JsonObject();
        rlt.addProperty("enumcode", code);
        rlt.addProperty("enumdesc", desc);
        out.add("rlt", rlt);
        return out;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        try {
            return Integer.parseInt(str(o, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                if (item != null && !item.isJsonNull()) {
                    list.add(item.getAsString());
                }
            }
        }
        return list;
    }

    private static void log(String line) {
        System.out.println("[MsgIo] " + line);
    }

    public static void main(String[] args) throws IOException {
        MsgIoServer server = new MsgIoServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        new ConfServer(server, 0).start();
        System.out.println("MsgIo server running; routers point at " + server.routerUrl());
    }
}

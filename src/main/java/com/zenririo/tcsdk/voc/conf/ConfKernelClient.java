package com.zenririo.tcsdk.voc.conf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenririo.tcsdk.codec.cmd.CmdIds;
import com.zenririo.tcsdk.tlv.PacketDecoder;
import com.zenririo.tcsdk.tlv.PacketEncoder;
import com.zenririo.tcsdk.protocol.Packet;
import com.zenririo.tcsdk.protocol.base.ServiceBase;
import com.zenririo.tcsdk.protocol.impl.DefaultService;
import com.zenririo.tcsdk.protocol.model.request.ConfQueryRequest;
import com.zenririo.tcsdk.protocol.model.request.ConfStartRequest;
import com.zenririo.tcsdk.protocol.model.request.ConfStopRequest;
import com.zenririo.tcsdk.protocol.model.request.LoginRequest;
import com.zenririo.tcsdk.voc.access.RouteResolver;
import com.zenririo.tcsdk.voc.access.UserVerifier;
import com.zenririo.tcsdk.voc.conf.client.ClientInfo;
import com.zenririo.tcsdk.voc.conf.error.ConnectServerError;
import com.zenririo.tcsdk.voc.conf.error.NetConnectionError;
import com.zenririo.tcsdk.voc.conf.error.ServerErrorResult;
import com.zenririo.tcsdk.voc.conf.error.ServiceUnavailableError;
import com.zenririo.tcsdk.voc.conf.state.CallState;
import com.zenririo.tcsdk.voc.conf.state.ConfState;
import com.zenririo.tcsdk.voc.conf.state.MediaState;
import com.zenririo.tcsdk.voc.conf.timer.TimerCallback;
import com.zenririo.tcsdk.voc.conf.timer.TimerHelper;
import com.zenririo.tcsdk.voc.conf.user.LoginUser;
import com.zenririo.tcsdk.voc.socket.SocketClient;
import com.zenririo.tcsdk.voc.socket.SocketCloseListener;
import com.zenririo.tcsdk.voc.socket.SocketMessage;
import com.zenririo.tcsdk.voc.openapi.Action;
import com.zenririo.tcsdk.voc.openapi.ConfDescription;
import com.zenririo.tcsdk.voc.openapi.ConfMemberStateNtyListener;
import com.zenririo.tcsdk.voc.openapi.ConfMembersRefreshListener;
import com.zenririo.tcsdk.voc.openapi.ConfStateNtyListener;
import com.zenririo.tcsdk.voc.openapi.ErrorResult;
import com.zenririo.tcsdk.voc.openapi.MemberState;
import com.zenririo.tcsdk.voc.util.JsonFormatter;
import com.zenririo.tcsdk.voc.util.Logger;
import com.zenririo.tcsdk.voc.util.NetworkUtil;
import com.zenririo.tcsdk.voc.util.RandomUtil;
import com.zenririo.tcsdk.voc.util.TimeUtil;

import java.math.BigInteger;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * 语音会议内核通讯框架, 封装了登录鉴权,路由寻址,长连接管理
 */
public class ConfKernelClient implements SocketCloseListener {
    /**
     * The singleton registers itself as the socket close listener, so every disconnect reaches
     * onClosed.
     */
    private ConfKernelClient() {
        socketClient = SocketClient.getInstance();
        socketClient.setCloseListener(this);
    }

    /**
     * Builds the single instance the first time getInstance reads it; the JVM's class
     * initialization ensures it is created once even when several threads call getInstance
     * together.
     */
    private static final class Holder {
        private static final ConfKernelClient INSTANCE = new ConfKernelClient();
    }

    /**
     * Used to send broadcasts and to check the network. It must be set before any send,
     * notification or close that leads to a broadcast.
     */
    private Context context = null;
    private SocketClient socketClient = null;
    /**
     * Session id from the last successful login. Every request built by requestConf carries it,
     * and it stays 0 until the first login reply, so a login request goes out with whatever value
     * was stored before.
     */
    private long sessionId = 0L;
    /**
     * Keep-alive timer, null while stopped. startConnHeart creates one only when this is null and
     * stopConnHeart nulls it, so at most one runs at a time.
     */
    private TimerHelper connHeart = null;
    /**
     * Member-polling timer, kept under the same null-means-stopped rule as connHeart by
     * startBusHeart and stopBusHeart.
     */
    private TimerHelper busHeart = null;
    /**
     * Highest member-list transaction id accepted so far. It is reset to zero when a conference
     * call succeeds, so the first list of the new conference is never taken as stale.
     */
    private BigInteger lastTransId = BigInteger.ZERO;
    private LoginUser user = null;
    /**
     * Set true by a successful login and false only when the server rejects a login; reconnectLoop
     * stops at once while it is false.
     */
    private boolean loggedIn = false;
    /**
     * The listeners are volatile because callers write them while the socket and callback threads
     * read them; null means no callback for that kind of event.
     */
    private volatile ConfStateNtyListener confStateListener = null;
    private volatile ConfMemberStateNtyListener memberStateListener = null;
    private volatile ConfMembersRefreshListener membersRefreshListener = null;

    /**
     * Writes the command id as an upper-case hex string and a req, rsp or nty tag into the
     * packet's own JsonObject, then pretty-prints it. addProperty replaces the numeric cmdid in
     * that object, so the id must be read before logging, as handlePacket does, and never read
     * from json afterwards.
     */
    private String formatForLog(int cmdId, String category, String name, JsonObject json) {
        // 格式化输出请求json
        json.addProperty("cmdid", String.format(Locale.ENGLISH, "0x%X", CmdIds.toLong(cmdId)));
        json.addProperty(category, name);
        return JsonFormatter.format(json);
    }

    private void dispatchByType(int seq, int cmdId, JsonObject json) {
        // ">>" binds tighter than "&", so this takes bits 16 to 23 of the id, and the sign bits
        // that come in when a negative id is shifted are masked away. For example, -2147418110
        // (logged as Voc_Req_ConfCall_Req) is 0x80010002, which gives type 1 and goes to
        // handleRequestCmd, while -2147287038 is 0x80030002, which gives type 3, a response.
        int cmdType = cmdId >> 16 & 0x000000FF;
        switch (cmdType) {
            case 1:
                handleRequestCmd(seq, cmdId, json);
                break;
            case 2:
                handleNotify(seq, cmdId, json);
                break;
            case 3:
                handleResponseCmd(seq, cmdId, json);
                break;
            default:
                Logger.error("无效cmdid type消息 ==》" + JsonFormatter.format(json.toString()));
                break;
        }
    }

    /**
     * Nothing is sent when the registry is not monitoring, for example after onClosed stopped it
     * and before loginAndConnect starts it again, or when it will not take this seq; the action
     * then gets ServiceUnavailableError. Otherwise the action is stored under seq before the
     * packet is written, so even a fast reply finds it in handleResponseCmd.
     */
    private <T> void buildAndRequest(int seq, long cmdId, long sessionId, String clientId, ServiceBase service,
                                     Action<T> action) {
        if (!PendingActionRegistry.getInstance().isMonitoring()) {
            notifyFailure(action, new ServiceUnavailableError());
            return;
        }
        // 登记待回复请求
        PendingAction pending = new PendingAction(seq, cmdId, sessionId, action);
        if (!PendingActionRegistry.getInstance().registerAction(seq, pending)) {
            notifyFailure(action, new ServiceUnavailableError());
            return;
        }
        // 构造请求json,发送给server
        sendJson(new JsonParser().parse(new Packet(seq, cmdId, sessionId, clientId, service).toJson()));
    }

    /**
     * Encodes the JSON into wire bytes with PacketEncoder and hands them to the shared socket
     * client; the send result is not checked here.
     */
    private void sendJson(JsonElement json) {
        socketClient.send(new SocketMessage(PacketEncoder.encode(json)));
    }

    /**
     * seq is read from the header object and cmdid from the top level. Both must be present and
     * numeric, or Gson or a null reference throws on the receiving thread.
     */
    private void handlePacket(JsonObject json) {
        JsonObject header = json.getAsJsonObject("header");
        int seq = header.getAsJsonPrimitive("seq").getAsInt();
        int cmdId = json.getAsJsonPrimitive("cmdid").getAsInt();
        dispatchByType(seq, cmdId, json);
    }

    /**
     * Runs only for responses whose result code was not negative, and the action is the one
     * registered under seq. The value handed to it depends on the command: the session id for
     * login, a member array, a raw conference state code, a recording state, a single MemberState,
     * or TRUE. Ids that match no case leave the action uncalled.
     */
    private void handleConfResponse(Action action, int seq, int cmdId, JsonObject json) {
        JsonObject trans = json.getAsJsonObject("trans");
        JsonObject service = json.getAsJsonObject("service");
        switch (cmdId) {
            case -2096954877:
                Logger.log(formatForLog(cmdId, "rsp", "App_Login_Rsp", json));
                // The session id goes to the login action in loginAndConnect, which stores it and
                // starts the keep-alive.
                notifySuccess(action, service.getAsJsonPrimitive("sessionid").getAsLong());
                break;
            case -2147287038:
                Logger.log(formatForLog(cmdId, "rsp", "Voc_Req_ConfCall_Rsp", json));
                lastTransId = BigInteger.ZERO;
                notifySuccess(action, Boolean.TRUE);
                // Once the call is accepted, the conference counts as IN and member polling
                // starts; startBusHeart does nothing if polling already runs.
                ConfState.getInstance().setState(ConfState.IN);
                startBusHeart();
                break;
            case -2147287031:
                Logger.log(formatForLog(cmdId, "rsp", "Voc_Req_ConfGetAllMemberState_Rsp", json));
                // The member list is only parsed while a refresh listener is set. With none, the
                // reply is dropped, its action is never called and lastTransId is not updated.
                if (null != membersRefreshListener) {
                    if (null == service || service.isJsonNull()) {
                        break;
                    }
                    BigInteger transId = trans.getAsJsonPrimitive("transid").getAsBigInteger();
                    // 编号小于已记录的事务编号时忽略此包
                    BigInteger transIdDiff = transId.subtract(lastTransId);
                    if (transIdDiff.compareTo(BigInteger.ZERO) < 0) {
                        int lastState = service.getAsJsonPrimitive("laststate").getAsInt();
                        if (lastState > 0) {
                            lastTransId = transId;
                        }
                        break;
                    }
                    lastTransId = transId;
                    JsonArray members = service.getAsJsonArray("members");
                    if (members.isJsonNull()) {
                        break;
                    }
                    int count = members.size();

                    // One MemberState per array entry, each read from its nested member object;
                    // every entry needs telno, confmbstate and confmbmode.
                    MemberState[] states = new MemberState[count];
                    for (int i = 0; i < count; i++) {
                        JsonObject member = members.get(i).getAsJsonObject().getAsJsonObject("member");
                        String telNo = member.getAsJsonPrimitive("telno").getAsString();
                        int state = member.getAsJsonPrimitive("confmbstate").getAsInt();
                        int mode = member.getAsJsonPrimitive("confmbmode").getAsInt();
                        states[i] = new MemberState(telNo, state, mode);
                    }
                    if (membersRefreshListener != null) {
                        notifySuccess(action, states);
                    }
                }
                break;
            case -2147287039:
                Logger.log(formatForLog(cmdId, "rsp", "Voc_Req_ConfSearch_Rsp", json));
                // The server's enumcode is stored as it is when it is 1, 2 or 3, and any other
                // value is stored as CLEARING. The action still gets the raw code: for example,
                // enumcode 7 stores CLEARING but passes 7.
                int confState = service.getAsJsonObject("confstate").getAsJsonPrimitive("enumcode").getAsInt();
                switch (confState) {
                    case 1:
                    case 2:
                    case 3:
                        ConfState.getInstance().setState(confState);
                        break;
                    default:
                        ConfState.getInstance().setState(ConfState.CLEARING);
                        break;
                }
                notifySuccess(action, confState);

                // Acts on the stored state. A conference being made or in progress starts member
                // polling, while an idle or error result broadcasts the idle action, sets state 1
                // and drops the socket. reconnectLoop waits on this reply, and the state stored
                // here is what its next isUnknown check sees.
                if (ConfState.getInstance().isMaking() || ConfState.getInstance().isIn()) {
                    startBusHeart();
                } else if (ConfState.getInstance().isIdle() || ConfState.getInstance().isError()) {
                    context.sendBroadcast(new Intent("action.tc.conf.idle"), null);
                    ConfState.getInstance().setState(1);
                    disconnectSocket();
                }
                break;
            case -2147287028:
                Logger.log(formatForLog(cmdId, "rsp", "Voc_Req_ConfGetConfState_Rsp", json));
                notifySuccess(action, Boolean.TRUE);
                break;
            case -2147287037:
                Logger.log(formatForLog(cmdId, "rsp", "Voc_Req_ConfClear_Rsp", json));
                notifySuccess(action, Boolean.TRUE);
                break;
            case -2147287029:
                Logger.log(formatForLog(cmdId, "rsp", "Voc_Req_ConfSetRecState_Rsp", json));
                // The recording state reported by the server is passed on as an int.
                notifySuccess(action, service.getAsJsonPrimitive("confrecstate").getAsInt());
                break;
            case -2147287036:
                Logger.log(formatForLog(cmdId, "rsp", "Voc_Req_ConfAddMember_Rsp", json));
                notifySuccess(action, Boolean.TRUE);
                break;
            case -2147287030:
                Logger.log(formatForLog(cmdId, "rsp", "Voc_Req_ConfSetMemberMode_Rsp", json));
                notifySuccess(action, Boolean.TRUE);
                break;
            case -2147287033:
                Logger.log(formatForLog(cmdId, "rsp", "Voc_Req_ConfCallMember_Rsp", json));
                notifySuccess(action, Boolean.TRUE);
                break;
            case -2147287035:
                Logger.log(formatForLog(cmdId, "rsp", "Voc_Req_ConfRemoveMember_Rsp", json));
                notifySuccess(action, Boolean.TRUE);
                break;
            case -2147287034:
                Logger.log(formatForLog(cmdId, "rsp", "Voc_Req_ConfClearMember_Rsp", json));
                notifySuccess(action, Boolean.TRUE);
                break;
            case -2147287032:
                Logger.log(formatForLog(cmdId, "rsp", "Voc_Req_ConfGetMemberState_Rsp", json));
                // The single-member reply needs the same three fields as each entry of the member
                // list.
                JsonObject member = service.getAsJsonObject("member");
                String telNo = member.getAsJsonPrimitive("telno").getAsString();
                int mbstate = member.getAsJsonPrimitive("confmbstate").getAsInt();
                int mode = member.getAsJsonPrimitive("confmbmode").getAsInt();
                notifySuccess(action, new MemberState(telNo, mbstate, mode));
                break;
            default:
                break;
        }
    }

    // ==== 统一请求失败回调通知消息格式 ======================================================================

    private void notifyFailure(final Action action, final ErrorResult errResult) {
        CallbackDispatcher.notifyFailure(action, errResult);
    }

    private <T> void notifySuccess(final Action<T> action, final T param) {
        CallbackDispatcher.notifySuccess(action, param);
    }

    // ==== 异步任务 ====================================

    private void runOnCallbackThread(final Runnable job) {
        // send and onClosed post their work here, so the wait for login and the reconnect sleeps
        // do not run on the caller's thread or the socket's thread.
        CallbackDispatcher.post(job);
    }

    /**
     * Points the shared socket at the routed address and connects. It locks this instance, like
     * loginAndConnect and disconnectSocket.
     */
    private synchronized boolean connectSocket(String ip, int port) {
        socketClient.setServer(ip, port);
        return socketClient.connect();
    }

    public static ConfKernelClient getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Incoming packets of type 1 are only logged under their name: no reply is sent, no pending
     * action is touched, and unknown ids are ignored without a log.
     */
    private void handleRequestCmd(int seq, int cmdId, JsonObject json) {
        switch (cmdId) {
            case -2097085949:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "App_Login_Req", json));
                break;
            case -2097082367:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "App_Heart_Req", json));
                break;
            case -2147418110:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "Voc_Req_ConfCall_Req", json));
                break;
            case -2147418103:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "Voc_Req_ConfGetAllMemberState_Req", json));
                break;
            case -2147418111:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "Voc_Req_ConfSearch_Req", json));
                break;
            case -2147418100:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "Voc_Req_ConfGetConfState_Req", json));
                break;
            case -2147418109:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "Voc_Req_ConfClear_Req", json));
                break;
            case -2147418101:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "Voc_Req_ConfSetRecState_Req", json));
                break;
            case -2147418108:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "Voc_Req_ConfAddMember_Req", json));
                break;
            case -2147418102:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "Voc_Req_ConfSetMemberMode_Req", json));
                break;
            case -2147418105:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "Voc_Req_ConfCallMember_Req", json));
                break;
            case -2147418107:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "Voc_Req_ConfRemoveMember_Req", json));
                break;
            case -2147418106:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "Voc_Req_ConfClearMember_Req", json));
                break;
            case -2147418104:
                // 日志
                Logger.log(formatForLog(cmdId, "req", "Voc_Req_ConfGetMemberState_Req", json));
                break;
            default:
                break;
        }
    }

    /**
     * Each request takes a fresh seq from SequenceGenerator, the key its reply is matched by,
     * together with the current sessionId and client id.
     */
    private <T> void requestConf(int cmdId, ServiceBase service, Action<T> action) {
        int seq = SequenceGenerator.getInstance().nextSeq();
        buildAndRequest(seq, CmdIds.toLong(cmdId), sessionId, ClientInfo.getClientId(), service, action);
    }

    /**
     * Returns whether the media state is connected at the end. In online mode the HTTP route and
     * verification run on every call, even when a session is already connected; after that, a
     * connected session returns true with no new socket routing or login. The lock is held for the
     * whole run, including the wait for the login reply, so concurrent sends pass through here one
     * at a time.
     */
    private synchronized boolean loginAndConnect(final LoginUser user) {
        if (!ClientInfo.isOffline()) { // HTTP 寻址登陆
            String[] httpAddr = RouteResolver.resolveHttp(user.getAccount());
            // An empty HTTP route fails before any connection state is touched.
            if (httpAddr.length == 0) {
                Logger.trace("============ Http 路由(url)失败 ==============================");
                return false;
            }
            // The resolver must return at least two entries, the URL and the router type.
            String url = httpAddr[0];
            String routerType = httpAddr[1];
            boolean hasVerified = UserVerifier.verify(user.getAccount(), user.getPassword(), false, url, routerType);
            if (!hasVerified) {
                // On failed verification the session is cleared and false is returned; CallState
                // is left as it was.
                SessionCleaner.clear();
                return false;
            }
        }

        if (MediaState.getInstance().isConnected()) {
            Logger.trace("============user 处于登录成功状态，不用登录，返回true==============================");
            return true;
        }
        if (!CallState.getInstance().isIdle()) {
            Logger.trace("============socket 处于连接状态或者正在连接状态，不允许重复连接，返回false==============================");
            return false;
        }

        // State 2 marks an attempt in progress, so a call that sees it gets false instead of
        // opening a second socket. Every failing path below sets the state back to IDLE, and
        // success sets IN.
        CallState.getInstance().setState(2);

        String[] socketAddr = RouteResolver.resolveSocket(user.getAccount());
        if (socketAddr.length == 0) {
            Logger.trace("============ Socket 路由(ip,port)失败 ==============================");
            CallState.getInstance().setState(CallState.IDLE);
            return false;
        }
        String ip = socketAddr[0];
        // The socket route gives ip, port and the router type at index 2. A non-numeric port
        // throws NumberFormatException here.
        int port = Integer.parseInt(socketAddr[1]);
        String routerType = socketAddr[2];

        // getInstance() returns this same object, so the lock taken by connectSocket is the one
        // already held.
        boolean connected = ConfKernelClient.getInstance().connectSocket(ip, port);
        if (connected) {
            Logger.info(Thread.currentThread().getName() + "=================socket channel 连接成功================================");
            CallState.getInstance().setState(CallState.IN);
            // Monitoring must start before the login request, because buildAndRequest refuses
            // requests while the registry is not monitoring.
            PendingActionRegistry.getInstance().startMonitor();

            // 阻塞至登录鉴权应答
            final CountDownLatch latch = new CountDownLatch(1);
            // The reply is matched by seq and handled by the App_Login_Rsp case of
            // handleConfResponse, which hands the session id to this action.
            requestConf(
                    -2097085949,
                    new LoginRequest(1, ClientInfo.getClientId(), user.getPassword(), ClientInfo
                            .getDeviceId(), routerType), new Action<Long>() {

                        // accept only forwards to onSuccess; the other actions below follow the
                        // same pattern.
                        public void accept(Long value) {
                            onSuccess(value);
                        }

                        public void onSuccess(Long value) {
                            Logger.info("================= User Socket 登录，成功 ================================");
                            // Connected media state lets later calls of this method skip logging
                            // in again, and both timers need it before they send anything.
                            MediaState.getInstance().setState(MediaState.Connected);
                            // 标识登录验证成功
                            loggedIn = true;
                            // 获取更新SessionId
                            sessionId = value;
                            // Socket通道KeepAlive心跳操作
                            startConnHeart();
                            // Releases the thread waiting below; fail counts down too, so either
                            // outcome ends the wait.
                            latch.countDown();
                        }

                        public void fail(final ErrorResult errResult) {
                            Logger.error("================= User Socket 登录，失败 ==============" + errResult);
                            MediaState.getInstance().setState(MediaState.Released);
                            // Only a server rejection clears loggedIn, resets the conference
                            // state, broadcasts the error code and text, and clears the session.
                            // Other failures leave loggedIn as it was, so reconnectLoop keeps
                            // retrying after them.
                            if (errResult instanceof ServerErrorResult) {
                                loggedIn = false;
                                ConfState.getInstance().setState(1);
                                Intent intent = new Intent("action.tc.login.err");
                                intent.putExtra("action.tc.login.err.code", errResult.getErrCode());
                                intent.putExtra("action.tc.login.err.desc", errResult.getErrDesc());
                                context.sendBroadcast(intent, null);
                                SessionCleaner.clear();
                            }
                            latch.countDown();
                        }
                    });

            try {
                // Waits with no timeout until one of the two callbacks runs. An interrupt also
                // ends the wait and is swallowed, and the outcome is then decided by MediaState
                // alone.
                latch.await();
            } catch (InterruptedException ignored) {
            }
            // A failed login, refused by the server or failed here (a timeout), drops the
            // connection it was sent on.
            if (!MediaState.getInstance().isConnected()) {
                disconnectSocket();
                CallState.getInstance().setState(CallState.IDLE);
            }
        } else {
            Logger.error(Thread.currentThread().getName()
                    + "=================socket channel 连接失败================================");
            CallState.getInstance().setState(CallState.IDLE);
        }
        return MediaState.getInstance().isConnected();
    }

    /**
     * Disconnects only when CallState is IN; during a connect attempt (state 2) or when idle it
     * does nothing.
     */
    private synchronized void disconnectSocket() {
        if (CallState.getInstance().isIn()) {
            socketClient.disconnect();
        }
    }

    /**
     * Notifications have no pending action. Each is parsed on the receiving thread only when its
     * listener is set, and the listener is read again inside the posted job because it may be
     * cleared in between.
     */
    private void handleNotify(int seq, int cmdId, JsonObject json) {
        JsonObject service = json.getAsJsonObject("service");
        switch (cmdId) {
            case -2147352559:
                Logger.log(formatForLog(cmdId, "nty", "Voc_Nty_ConfClear_Nty", json));
                if (confStateListener != null) {
                    final String cleardesc = service.getAsJsonPrimitive("cleardesc").getAsString();
                    runOnCallbackThread(new Runnable() {
                        public void run() {
                            if (confStateListener != null) {
                                confStateListener.onClear(cleardesc);
                            }
                        }
                    });
                }
                // The clear broadcast, the state reset and the disconnect happen whether or not a
                // listener is set.
                context.sendBroadcast(new Intent("action.tc.conf.clear"), null);
                // 修改全局会议状态
                ConfState.getInstance().setState(1);
                disconnectSocket();
                break;
            case -2147352560:
                Logger.log(formatForLog(cmdId, "nty", "Voc_Nty_ConfState_Nty", json));
                if (confStateListener != null) {
                    final int mbcount = service.getAsJsonPrimitive("mbcount").getAsInt();
                    final int recstate = service.getAsJsonPrimitive("confrecstate").getAsInt();
                    final int duration = service.getAsJsonPrimitive("confduration").getAsInt();
                    JsonArray conflogsj = null;
                    JsonElement logsj = service.get("conflogs");
                    // conflogs may be missing, null or not an array; the listener then gets null
                    // instead of an array.
                    if (logsj != null && !logsj.isJsonNull() && logsj.isJsonArray()) {
                        conflogsj = logsj.getAsJsonArray();
                    }
                    ConfDescription[] descs = null;
                    if (conflogsj != null) {
                        int cnt = conflogsj.size();
                        descs = new ConfDescription[cnt];
                        for (int i = 0; i < cnt; i++) {
                            JsonObject conflog = conflogsj.get(i).getAsJsonObject().getAsJsonObject("conflog");
                            String telNo = conflog.getAsJsonPrimitive("telno").getAsString();
                            // The received st is treated as an offset from 1900-01-01 00:00:00 and
                            // moved onto TimeUtil's scale by adding the value parseMillis gives
                            // for that instant.
                            long st = conflog.getAsJsonPrimitive("st").getAsLong() + TimeUtil.parseMillis("1900-01-01 00:00:00");
                            String conflogstate = conflog.getAsJsonPrimitive("conflogstate").getAsString();
                            descs[i] = new ConfDescription(telNo, st, conflogstate);
                        }
                    }
                    final ConfDescription[] finalDescs = descs;
                    runOnCallbackThread(new Runnable() {
                        public void run() {
                            if (confStateListener != null) {
                                confStateListener
                                        .onChange(
                                                mbcount,
                                                recstate,
                                                duration,
                                                finalDescs);
                            }
                        }
                    });
                }
                break;
            case -2147352562:
                Logger.log(formatForLog(cmdId, "nty", "Voc_Nty_ConfMemberState_Nty", json));
                if (memberStateListener != null) {
                    final String telNo = service.getAsJsonPrimitive("telno").getAsString();
                    final int state = service.getAsJsonPrimitive("confmbstate").getAsInt();
                    final int mode = service.getAsJsonPrimitive("confmbmode").getAsInt();
                    runOnCallbackThread(new Runnable() {
                        public void run() {
                            if (memberStateListener != null) {
                                memberStateListener.onChange(new MemberState(telNo, state, mode));
                            }
                        }
                    });
                }
                break;
            case -2147352563:
                Logger.log(formatForLog(cmdId, "nty", "Voc_Nty_ConfMemberSpeaking_Nty", json));
                if (memberStateListener != null) {
                    final String telNo = service.getAsJsonPrimitive("telno").getAsString();
                    runOnCallbackThread(new Runnable() {
                        public void run() {
                            if (memberStateListener != null) {
                                memberStateListener.onSpeak(telNo);
                            }
                        }
                    });
                }
                break;
            case -2147352561:
                Logger.log(formatForLog(cmdId, "nty", "Voc_Nty_ConfMemberRemoved_Nty", json));
                if (memberStateListener != null) {
                    final String telNo = service.getAsJsonPrimitive("telno").getAsString();
                    runOnCallbackThread(new Runnable() {
                        public void run() {
                            if (memberStateListener != null) {
                                memberStateListener.onRemove(telNo);
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created only when none is running, so the ConfCall and ConfSearch replies that both call
     * this never stack timers.
     */
    private void startBusHeart() {
        if (null == busHeart) {
            busHeart = new TimerHelper(0L, 3800L, new TimerCallback() {
                @Override
                public void onTick(long number) {
                    Logger.debug("=========== busHeart 第 " + number + " 次执行============================");
                    // Polling is skipped on ticks where the session is not logged in, so the timer
                    // can outlive a dropped login without sending.
                    if (MediaState.getInstance().isConnected()) { // 没有登录过就不发心跳消息了
                        refreshMembers();
                    }
                }
            });
            // 启动请求刷新会议成员状态任务
            busHeart.start();
            Logger.trace("======================= busHeart TimerHelperTask启动============================");
        }
    }

    private void handleResponseCmd(int seq, int cmdId, JsonObject json) {
        // This reply returns before the registry lookup, so it never takes a pending entry out of
        // the registry.
        if (-2096951294 == cmdId) { // App_MsgResponse消息不做回调
            Logger.debug(formatForLog(cmdId, "rsp", "App_MsgResponse", json));
            return;
        }
        // removeAction takes the entry out, so a second reply with the same seq finds nothing and
        // is dropped, as is any reply whose request was never registered.
        PendingAction pending = PendingActionRegistry.getInstance().removeAction(seq);
        if (null == pending) {
            // 没有对应的待回复请求
            return;
        }
        // The heartbeat reply carries no rlt object and counts as success without a check.
        if (-2096951295 == cmdId) {
            Logger.log(formatForLog(cmdId, "rsp", "App_Heart_Rsp", json));
            notifySuccess(pending.getAction(), Boolean.TRUE);
            return;
        }
        // 服务端响应结果
        JsonObject service = json.getAsJsonObject("service");
        JsonObject rlt = service.getAsJsonObject("rlt");
        int errCode = rlt.getAsJsonPrimitive("enumcode").getAsInt();
        String errDesc = rlt.getAsJsonPrimitive("enumdesc").getAsString();
        // A negative enumcode is a failure, while zero and positive codes count as success. For
        // example, -1 gives the action ServerErrorResult(-1, desc), and 0 goes on to
        // handleConfResponse.
        if (errCode < 0) {
            Logger.error(formatForLog(cmdId, "rsp", "服务器返回失败", json));
            notifyFailure(pending.getAction(), new ServerErrorResult(errCode, errDesc));
            return;
        }
        // 分类处理Conf响应包,服务端响应成功消息
        handleConfResponse(pending.getAction(), seq, cmdId, json);
    }

    /**
     * Sends two independent requests per polling tick. The member list reaches
     * membersRefreshListener through handleConfResponse and then this action, while the
     * conference-state reply only passes TRUE and is logged.
     */
    private void refreshMembers() {
        // 请求会议成员状态列表
        requestConf(-2147418103, new ConfStartRequest(),
                new Action<MemberState[]>() {

                    @Override
                    public void accept(MemberState[] value) {
                        onSuccess(value);
                    }

                    public void onSuccess(MemberState[] resObj) {
                        Logger.info("=== Voc_Req_ConfGetAllMemberState_Req 成功");
                        if (null != membersRefreshListener) {
                            // Checked again because the listener can be cleared between the reply
                            // being parsed and this callback running.
                            membersRefreshListener.onRefresh(resObj);
                        }
                    }

                    @Override
                    public void fail(ErrorResult errResult) {
                        Logger.debug("=== Voc_Req_ConfGetAllMemberState_Req 失败，" + errResult);
                    }
                });

        // 请求语音会议状态
        requestConf(-2147418100, new ConfStopRequest(),
                new Action<Boolean>() {
                    @Override
                    public void accept(Boolean value) {
                        onSuccess(value);
                    }

                    public void onSuccess(Boolean value) {
                        Logger.info("=== Voc_Req_ConfGetConfState_Req 成功，等待通知nty");
                    }

                    @Override
                    public void fail(ErrorResult errResult) {
                        Logger.debug("=== Voc_Req_ConfGetConfState_Req 失败，" + errResult);
                    }

                });
    }

    /**
     * Nulling the field lets a later startBusHeart build a fresh timer.
     */
    private void stopBusHeart() {
        if (null != busHeart) {
            busHeart.stop();
            busHeart = null;
            Logger.trace("======================= busHeart TimerHelperTask关闭============================");

        }
    }

    /**
     * Nulling the field lets the next successful login start a fresh keep-alive.
     */
    private void stopConnHeart() {
        if (null != connHeart) {
            connHeart.stop();
            connHeart = null;
            Logger.trace("======================= connHeart TimerHelperTask关闭============================");
        }
    }

    /**
     * Repeats login and a conference query for as long as the user has logged in and the
     * conference state is UNKNOWN. The lock on this object is held for the whole loop, so
     * onClosed, connectSocket and disconnectSocket wait until it ends, and loginAndConnect
     * re-enters the lock already held.
     */
    private synchronized void reconnectLoop() {
        Logger.trace("=======================socket channel断开，重连机制启动============================");

        boolean recoveryIfNeed = true;
        while (recoveryIfNeed) {
            // A server-rejected login or a user who never logged in ends the loop before any wait.
            if (!loggedIn) {
                Logger.error("=======================未登录用户或者appid无效用户，不用重连============================");
                break;
            }
            // 仅会议状态未知时重连
            if (ConfState.getInstance().isUnknown()) {
                Logger.log("======================= 当前会议状态 STATE_UNKNOWN 需要重连 ============================");
                recoveryIfNeed = true;
            } else {
                Logger.log("======================= 当前会议状态 "
                        + ConfState.getInstance().currentStateName()
                        + " 不用重连 ============================");
                recoveryIfNeed = false;
            }
            if (recoveryIfNeed) {
                // A random wait of RandomUtil.between(1200, 2200) milliseconds between attempts.
                // If the connect fails, nothing changes ConfState, so the loop waits and tries
                // again.
                SystemClock.sleep(RandomUtil.between(1200, 2200));
                boolean connected = loginAndConnect(user);
                if (connected) {
                    // 检查会议状态
                    final CountDownLatch latch = new CountDownLatch(1);
                    // The ConfSearch reply stores a new ConfState, which decides whether the next
                    // iteration retries. If the query fails, the state stays as it was; the next
                    // iteration then finds the session connected and sends the query again.
                    requestConf(-2147418111,
                            new ConfQueryRequest(), new Action<Integer>() {
                                @Override
                                public void accept(Integer value) {
                                    onSuccess(value);
                                }

                                public void onSuccess(Integer value) {
                                    Logger.log("==========查询会议状态成功====== state="
                                            + ConfState.getInstance().getStateName(value));
                                    latch.countDown();
                                }

                                @Override
                                public void fail(ErrorResult errResult) {
                                    Logger.error("==========查询会议状态失败======" + errResult);
                                    latch.countDown();
                                }
                            });
                    try {
                        // The same unbounded wait as the login; an interrupt only ends this wait,
                        // not the loop.
                        latch.await();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    private void startConnHeart() {
        if (null == connHeart) {
            // Like busHeart, it is created only when none is running; each tick sends one
            // App_Heart request while the media state is connected.
            connHeart = new TimerHelper(0L, 2000L, new TimerCallback() {
                @Override
                public void onTick(long number) {
                    Logger.debug("=========== connHeart 第 " + number + " 次执行============================");
                    if (MediaState.getInstance().isConnected()) { // 没有登录过就不发心跳消息了
                        sendHeartbeat();
                    }
                }
            });
            // 启动心跳任务,KeepAlive
            connHeart.start();
            Logger.trace("======================= connHeart TimerHelperTask启动============================");
        }
    }

    private void sendHeartbeat() {
        // Heartbeats go through the normal pending registry, so each reply is matched by seq and
        // succeeds in handleResponseCmd without a result check.
        requestConf(-2097082367, new DefaultService(), new Action<Boolean>() {
            @Override
            public void accept(Boolean value) {
                onSuccess(value);
            }

            public void onSuccess(Boolean resObj) {
                Logger.debug(Thread.currentThread().getName() + "=================收到心跳回复================================");
            }

            @Override
            public void fail(ErrorResult errResult) {
                Logger.error(Thread.currentThread().getName() + "=================收到心跳执行失败========" + errResult);
            }
        });
    }

    private boolean isNetworkAvailable() {
        return NetworkUtil.isAvailable(context);
    }

    @Override
    public synchronized void onClosed() {
        Logger.info("=======================ConfKernelClient 收到底层socket channel断开连接通知============================");
        // A connection open by now was made by a later login after the closed one was dropped:
        // this notice is not about it, and its state, timers and pending replies stay.
        if (socketClient.isConnected()) {
            return;
        }
        // Any conference state other than idle and unknown becomes UNKNOWN, the only state
        // reconnectLoop retries in; an idle conference stays idle, so no reconnect follows.
        if (!ConfState.getInstance().isIdle() && !ConfState.getInstance().isUnknown()) {
            // 设置未知状态,在重连循环中处理重连逻辑
            ConfState.getInstance().setState(ConfState.UNKNOWN);
        }
        // These resets let the next loginAndConnect start afresh: an idle CallState passes its
        // check, Released media forces a new login, and the stopped registry makes buildAndRequest
        // refuse requests until then.
        CallState.getInstance().setState(CallState.IDLE);
        MediaState.getInstance().setState(MediaState.Released);
        stopConnHeart();
        stopBusHeart();
        PendingActionRegistry.getInstance().stopMonitor();
        Logger.info("========================ConfKernelClient onClosed()调用执行完成，资源处理完成============================");
        context.sendBroadcast(new Intent("action.tc.voc.disconnected"), null);

        // The reconnect runs on the callback thread after a random wait of
        // RandomUtil.between(1000, 1200) milliseconds, leaving the socket thread free.
        runOnCallbackThread(new Runnable() {
            public void run() {
                SystemClock.sleep(RandomUtil.between(1000, 1200));
                reconnectLoop();
            }
        });
    }

    /**
     * Returns at once; the network check, login and request all run later on the callback thread,
     * and the action is called from there or from the reply path.
     */
    public <T> void send(final int cmdId, final ServiceBase service, final Action<T> action) {
        // 异步执行, 回调通知业务
        runOnCallbackThread(new Runnable() {
            public void run() {
                // 请求时判断网络可用
                if (isNetworkAvailable()) {
                    // A user must be set through setUser first, since loginAndConnect reads its
                    // account.
                    boolean hasVerified = ConfKernelClient.getInstance().loginAndConnect(user);
                    if (hasVerified) {
                        Logger.trace("================== User Socket 已经处于登陆状态/执行登陆成功，验证通过，发送消息=======================");
                        // socket通道OK,发送请求消息给服务端.
                        requestConf(cmdId, service, action);
                    } else {
                        Logger.trace("================== 验证 User checkOrVerify(user) 失败，回调 ConnectServerError =======================");
                        // URL登录验证不成功不用给服务器发消息,直接登陆失败,本地消息回调
                        action.fail(new ConnectServerError());
                    }
                } else {
                    Logger.trace("================== 网络不可用，回调 NetConnectionError =======================");
                    action.fail(new NetConnectionError());
                }
            }
        });
    }

    public void setContext(Context context) {
        // Keeps the first non-null context stored; later calls are ignored.
        if (null == this.context) {
            this.context = context;
        }
    }

    public void onSocketPacket(SocketMessage message) {
        // Decodes the raw bytes and dispatches on the calling thread; responses and notifications
        // are handled there before any callback is posted.
        handlePacket(PacketDecoder.decode(message.getData()));
    }

    public void setUser(LoginUser user) {
        // Setting an equal user does nothing, not even a session clear; the argument must be
        // non-null.
        if (user.equals(this.user)) {
            return;
        }
        // A live conference or a socket that is not idle is ended for the old user: state 1 is set
        // and the socket is dropped. Either way the new user is stored and the session is cleared.
        if (!(ConfState.getInstance().isIdle() || ConfState.getInstance().isError())
                || !CallState.getInstance().isIdle()) {
            this.user = user;
            ConfState.getInstance().setState(1);
            disconnectSocket();
        } else {
            this.user = user;
        }
        SessionCleaner.clear();
    }

    public void setMemberStateListener(ConfMemberStateNtyListener listener) {
        // Set to null to stop member callbacks; jobs already posted read the field again and skip
        // when it is null.
        this.memberStateListener = listener;
    }

    public void setMembersRefreshListener(ConfMembersRefreshListener listener) {
        this.membersRefreshListener = listener;
    }

    public void setConfStateListener(ConfStateNtyListener listener) {
        this.confStateListener = listener;
    }
}

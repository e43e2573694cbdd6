/*
 * Conference service facade: it builds request bodies for conference commands and hands them with
 * the caller's Action to the shared ConfKernelClient, and it pulls the conference history over
 * HTTP into ConfRecordDao. Most member-changing commands first pass checkConfReady, which needs
 * CallState and MediaState to both report an active, connected call, while call, clear and search
 * send with no such check. History pulling resolves a route, logs in if needed, then walks pages
 * recursively. All record queries and deletes go straight to ConfRecordDao, which holds whatever
 * the last pull saved.
 */
package com.zenririo.tcsdk.voc.conf;

import android.content.Context;

import com.eltario.teamcall.bussiness.http.AppContextHolder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenririo.tcsdk.core.util.NumberCodec;
import com.zenririo.tcsdk.protocol.Packet;
import com.zenririo.tcsdk.protocol.base.ServiceBase;
import com.zenririo.tcsdk.protocol.impl.SessionTransport;
import com.zenririo.tcsdk.protocol.model.common.CallMode;
import com.zenririo.tcsdk.protocol.model.request.AddMembersRequest;
import com.zenririo.tcsdk.protocol.model.request.CallRequest;
import com.zenririo.tcsdk.protocol.model.request.ClearDescRequest;
import com.zenririo.tcsdk.protocol.model.request.ConfMemberModeRequest;
import com.zenririo.tcsdk.protocol.model.request.ConfQueryRequest;
import com.zenririo.tcsdk.protocol.model.request.ConfRecordStateRequest;
import com.zenririo.tcsdk.protocol.model.request.InviteMembersRequest;
import com.zenririo.tcsdk.protocol.model.request.ListMembersRequest;
import com.zenririo.tcsdk.protocol.model.request.RemoveMembersRequest;
import com.zenririo.tcsdk.protocol.model.request.SucidRequest;
import com.zenririo.tcsdk.voc.conf.db.ConfRecordDao;
import com.zenririo.tcsdk.voc.openapi.ErrorResult;
import com.zenririo.tcsdk.voc.conf.net.HttpClient;
import com.zenririo.tcsdk.voc.conf.net.UserSession;
import com.zenririo.tcsdk.voc.conf.state.CallState;
import com.zenririo.tcsdk.voc.conf.state.MediaState;
import com.zenririo.tcsdk.voc.conf.user.LoginUser;
import com.zenririo.tcsdk.voc.access.RouteResolver;
import com.zenririo.tcsdk.voc.access.UserVerifier;
import com.zenririo.tcsdk.voc.openapi.Action;
import com.zenririo.tcsdk.voc.openapi.ConfMemberStateNtyListener;
import com.zenririo.tcsdk.voc.openapi.ConfMembersRefreshListener;
import com.zenririo.tcsdk.voc.openapi.ConfRecordDetail;
import com.zenririo.tcsdk.voc.openapi.ConfRecordSubDetail;
import com.zenririo.tcsdk.voc.openapi.ConfStateNtyListener;
import com.zenririo.tcsdk.voc.util.Logger;
import com.zenririo.tcsdk.voc.util.TimeUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfServiceImpl extends ConfServiceBase {
    /**
     * Account used for the route lookup, the login in pullConfRecord and the fallback user id in
     * GetAllConfRecordKeyDetailsByUserId.
     */
    private LoginUser user;

    /**
     * Every call here sets process-wide holders, so when several instances are built,
     * ConfKernelClient keeps the context and user of the last one.
     */
    public ConfServiceImpl(Context context, LoginUser user) {
        AppContextHolder.setContext(context);
        UserSession.init(context);
        ConfRecordDao.init(context);
        this.user = user;
        ConfKernelClient.getInstance().setContext(context);
        ConfKernelClient.getInstance().setUser(user);
    }

    /**
     * The null check comes before sending, so a request is never queued without a callback to
     * report its result to.
     */
    private <T> void dispatchAction(int command, ServiceBase actionBody,
                                    Action<T> action) {
        if (action == null) {
            throw new NullPointerException("The param 'action' should not be null");
        } else {
            ConfKernelClient.getInstance().send(command, actionBody,
                    action);
        }
    }

    @Override
    public void DelAllConfRecord() {
        ConfRecordDao.deleteAll();
    }

    @Override
    public void DelAllConfRecordByUserId(String userId) {
        ConfRecordDao.deleteAllByUserId(userId);
    }

    @Override
    public void DelConfRecord(String userId, String confSid) {
        ConfRecordDao.delete(userId, confSid);
    }

    @Override
    public List<ConfRecordDetail> GetAllConfRecordKeyDetails() {
        return ConfRecordDao.getAllDetails();
    }

    @Override
    public List<ConfRecordDetail> GetAllConfRecordKeyDetailsByUserId(String userId) {
        // The caller's id is replaced only when there is no session, no stored user id and no
        // login in progress; for account "1001" the lookup then uses "a1001".
        if (!UserSession.isLoggedIn() &&
                UserSession.getUserId().isEmpty() &&
                !UserSession.isLoggingIn()) {
            userId = "a" + user.getAccount();
        }

        return ConfRecordDao.getDetailsByUserId(userId);
    }

    @Override
    public List<ConfRecordSubDetail> GetConfRecordSubDetails(String userId, String confSid) {
        return ConfRecordDao.getSubDetails(userId, confSid);
    }

    /**
     * A null action throws before the state check. When either state is not ready, the failure
     * goes through the action and the command is not sent, so callers must treat false as "already
     * reported".
     */
    private boolean checkConfReady(Action action) {
        if (action == null) {
            throw new NullPointerException("The param 'action' should not be null");
        }

        if (!CallState.getInstance().isIn() || !MediaState.getInstance().isConnected()) {
            CallbackDispatcher.notifyFailure(action, new ErrorResult());
            return false;
        }
        return true;
    }

    @Override
    public void addMembers(String[] members, Action<Boolean> action) {
        if (checkConfReady(action)) {
            dispatchAction(-2147418108, new AddMembersRequest(members), action);
        }
    }

    @Override
    public void call(String[] members, Action<Boolean> action) {
        // Only the last two digits of the shared sequence go into the request: a sequence value of
        // 205 sends 5, so this value always lies from 0 to 99.
        int seq = SequenceGenerator.getInstance().nextSeq() % 100;
        dispatchAction(-2147418110, new CallRequest(seq,new CallMode(2,"回拨"),members), action);
    }

    @Override
    public void callMembers(String[] members, Action<Boolean> action) {
        if (checkConfReady(action)) {
            dispatchAction(-2147418105, new RemoveMembersRequest(members), action);
        }
    }

    @Override
    public void clear(String clearDesc, Action<Boolean> action) {
        dispatchAction(-2147418109, new ClearDescRequest(clearDesc), action);
    }

    @Override
    public void clearMembers(String[] members, Action<Boolean> action) {
        if (checkConfReady(action)) {
            dispatchAction(-2147418106, new ListMembersRequest(members), action);
        }
    }


    /**
     * A record is kept only when it has more than one call log, and once per pull: parsedConfIds
     * holds the confSids this pull has parsed. The detail and each sub-detail are stamped with the
     * current session user id.
     */
    private static void parseConfRecord(JsonObject jObject, Set<String> parsedConfIds, Map<ConfRecordDetail, List<ConfRecordSubDetail>> result) {
        JsonArray calllogs = jObject.get("calllogs").getAsJsonArray();
        int cl_len = calllogs.size();
        if (cl_len > 1) {
            String confSid = jObject.getAsJsonPrimitive("confsid").getAsString();
            if (parsedConfIds.add(confSid)) {

                List<ConfRecordSubDetail> list = new LinkedList<ConfRecordSubDetail>();
                for (int i = 0; i < cl_len; i++) {
                    JsonObject callLog = calllogs.get(i).getAsJsonObject();
                    String callDesc = callLog.getAsJsonPrimitive("calllogdesc").getAsString();
                    String seqId = callLog.getAsJsonPrimitive("seqid").getAsString();
                    // st/et 为相对 1900-01-01 00:00:00 的偏移量
                    long startTime = callLog.getAsJsonPrimitive("st").getAsLong() + TimeUtil.parseMillis("1900-01-01 00:00:00");
                    String caller = callLog.getAsJsonPrimitive("telno").getAsString();
                    list.add(new ConfRecordSubDetail(confSid, UserSession.getUserId(), seqId, caller, startTime, callDesc));
                }

                String callLen = jObject.getAsJsonPrimitive("calllen").getAsString();
                String clearDesc = jObject.getAsJsonPrimitive("cleardesc").getAsString();
                String confLogDesc = jObject.getAsJsonPrimitive("conflogdesc").getAsString();
                String hostNo = jObject.getAsJsonPrimitive("confmastertel").getAsString();//(conf host)
                int confMode = jObject.getAsJsonPrimitive("confmbmode").getAsInt();
                // The conference start and end use the same 1900-based offset as the per-log start
                // times above.
                long startTime = jObject.getAsJsonPrimitive("st").getAsLong() + TimeUtil.parseMillis("1900-01-01 00:00:00");
                long endTime = jObject.getAsJsonPrimitive("et").getAsLong() + TimeUtil.parseMillis("1900-01-01 00:00:00");

                result.put(new ConfRecordDetail(UserSession.getUserId(), confSid, startTime, endTime, confMode, hostNo, callLen, confLogDesc, clearDesc), list);
            }
        }
    }

    /**
     * Each reply carries one conference and its seqid. While both nextid and seqid are present and
     * seqid is positive, the returned seqid becomes the next request, so "0" with a reply seqid of
     * 57 leads to a request for "57". An empty reply ends the walk quietly, and any JSON or field
     * error propagates to pullConfRecord.
     */
    private static void fetchRecordPage(String seqId, String url, Set<String> parsedConfIds, Map<ConfRecordDetail, List<ConfRecordSubDetail>> records) {
        Packet packet = new Packet(
                0, NumberCodec.decode(-2097085183),
                new SessionTransport(UserSession.getSessionId(), UserSession.getUserId()),
                new SucidRequest(seqId));

        String reply = HttpClient.post(url, packet.toJson());
        if (!reply.isEmpty()) {
            JsonParser jsonParser = new JsonParser();
            JsonObject service = jsonParser.parse(reply).getAsJsonObject().getAsJsonObject("service");
            // A positive enumcode is the success path. The check on -99 clears the stored session,
            // so the next pull has to log in again.
            if (service.getAsJsonObject("rlt").getAsJsonPrimitive("enumcode").getAsInt() > 0) {
                JsonElement nextId = service.get("nextid");
                JsonElement sid = service.get("seqid");
                // A conference is parsed only for a positive seqid. parsedConfIds keeps a
                // conference seen on two pages from being added twice.
                if (!sid.isJsonNull() && (sid.getAsInt() > 0)) {
                    parseConfRecord(service, parsedConfIds, records);
                }
                if (!nextId.isJsonNull() && !sid.isJsonNull() && (sid.getAsInt() > 0)) { // 可以继续获取下一页某条会议的所有信息
                    fetchRecordPage(sid.getAsString(), url, parsedConfIds, records);
                }
            } else if (service.getAsJsonObject("rlt").getAsJsonPrimitive("enumcode").getAsInt() == -99) {
                SessionCleaner.clear();
            }
        }
    }

    @Override
    public Map<ConfRecordDetail, List<ConfRecordSubDetail>> pullConfRecord() {
        Map<ConfRecordDetail, List<ConfRecordSubDetail>> records = new HashMap<ConfRecordDetail, List<ConfRecordSubDetail>>();
        // An empty array means no route was found: the method returns an empty map and saves
        // nothing to the database.
        String[] httpRoute = RouteResolver.resolveHttp(user.getAccount());

        if (httpRoute.length == 0) {
            Logger.debug("============ Http 路由(url)失败 ==============================");
            return records;
        }

        // A non-empty route result holds the business url and the router type.
        String url = httpRoute[0];
        // The second element is read without a length check, so the resolver must return at least
        // two entries whenever it returns any.
        String routerType = httpRoute[1];

        boolean authed = UserSession.isLoggedIn();

        // The login runs only when no session exists. A failed login clears the session and
        // returns before anything is saved.
        if (!authed && !UserVerifier.verify(user.getAccount(), user.getPassword(), false, url, routerType)) {
            SessionCleaner.clear();
            return records;
        }

        try {
            // 从0开始获取全部记录
            fetchRecordPage("0", url, new HashSet<String>(), records);
        } catch (Exception e) {
            Logger.error(e);
            // A failure part-way through drops the pages already collected, so a broken pull saves
            // an empty map instead of a partial history.
            records.clear();
        }
        // 此处存入数据库，供其他接口使用
        ConfRecordDao.save(records);
        return records;
    }

    @Override
    public void register(ConfMemberStateNtyListener cb) {
        ConfKernelClient.getInstance().setMemberStateListener(cb);
    }

    @Override
    public void register(ConfMembersRefreshListener cb) {
        ConfKernelClient.getInstance().setMembersRefreshListener(cb);
    }

    @Override
    public void register(ConfStateNtyListener cb) {
        ConfKernelClient.getInstance().setConfStateListener(cb);
    }

    @Override
    public void removeMembers(String[] members, Action<Boolean> action) {
        if (checkConfReady(action)) {
            dispatchAction(-2147418107, new InviteMembersRequest(members), action);
        }
    }

    @Override
    public void search(Action<Integer> action) {
        dispatchAction(-2147418111, new ConfQueryRequest(), action);
    }

    @Override
    public void setMemberMode(String tel, int mode, Action<Boolean> action) {
        if (checkConfReady(action)) {
            dispatchAction(-2147418102, new ConfMemberModeRequest(tel, mode), action);
        }
    }

    @Override
    public void setRecState(int state, Action<Integer> action) {
        if (checkConfReady(action)) {
            dispatchAction(-2147418101, new ConfRecordStateRequest(state), action);
        }
    }

    @Override
    public void unregister(ConfMemberStateNtyListener cb) {
        ConfKernelClient.getInstance().setMemberStateListener(null);
    }

    @Override
    public void unregister(ConfMembersRefreshListener cb) {
        ConfKernelClient.getInstance().setMembersRefreshListener(null);
    }

    @Override
    public void unregister(ConfStateNtyListener cb) {
        ConfKernelClient.getInstance().setConfStateListener(null);
    }
}

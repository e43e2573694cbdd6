package com.zenririo.tcsdk.voc.access;

import com.eltario.teamcall.bussiness.http.AppContextHolder;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.bussiness.user.router.RouterUrls;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenririo.tcsdk.protocol.Packet;
import com.zenririo.tcsdk.protocol.base.ServiceBase;
import com.zenririo.tcsdk.protocol.impl.SessionTransport;
import com.zenririo.tcsdk.protocol.model.request.BindRequest;
import com.zenririo.tcsdk.voc.conf.net.HttpClient;
import com.zenririo.tcsdk.voc.conf.net.UserSession;
import com.zenririo.tcsdk.voc.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Asks the MsgIo routers where the business server (GetRouterHttp) and the conference server
 * (GetRouterSkt) of an account are. The routers are the app's: the JVM property
 * teamcall.router when set, else the cached router list, else RouterUrls.
 */
public class RouteResolver {

    private static final long GET_ROUTER_HTTP = 2197880836L;
    private static final long GET_ROUTER_SKT = 2197880837L;

    /** {business url, routertype}, or an empty array when no router answers. */
    public static String[] resolveHttp(String account) {
        JsonObject service = askRouters(GET_ROUTER_HTTP, new BindRequest(UserSession.getUserId(), account));
        if (service == null || !service.has("httpservurl")) {
            return new String[0];
        }
        return new String[]{service.get("httpservurl").getAsString(), optString(service, "routertype")};
    }

    /** {ip, port, routertype}, or an empty array when no router answers. */
    public static String[] resolveSocket(String account) {
        JsonObject service = askRouters(GET_ROUTER_SKT, new BindRequest(UserSession.getUserId(), account));
        if (service == null || !service.has("ip") || !service.has("port")) {
            return new String[0];
        }
        return new String[]{service.get("ip").getAsString(), service.get("port").getAsString(),
                optString(service, "routertype")};
    }

    private static String optString(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject askRouters(long cmdId, ServiceBase body) {
        String json = new Packet(cmdId, new SessionTransport(UserSession.getSessionId(), UserSession.getUserId()), body).toJson();
        for (String url : routers()) {
            JsonObject service = Replies.service(HttpClient.post(url, json));
            if (service != null && Replies.ok(service)) {
                return service;
            }
            Logger.debug("router " + url + " gave no route");
        }
        return null;
    }

    private static List<String> routers() {
        String router = System.getProperty("teamcall.router");
        if (router != null && !router.isEmpty()) {
            return Collections.singletonList(router);
        }
        Set<String> cached = null;
        if (AppContextHolder.context != null) {
            UserPreferences.initPreferences(AppContextHolder.context);
            cached = UserPreferences.getAppUrlSet();
        }
        return new ArrayList<>(cached == null || cached.isEmpty() ? RouterUrls.routerUrls : cached);
    }
}

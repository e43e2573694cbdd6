/*
 * Holds the process-wide state needed to reach the server and keeps it in step with the stored
 * preferences. loadRouters fills the cached router URL set. loadRouterHttp asks those routers for
 * the major URL and router type. login uses both to refresh the HTTP session, and after a
 * successful login loadAppConfigs pulls per-user settings from the same routers. Every request
 * takes its id from nextSequence, which has its own lock. Each router loop tries URLs one at a
 * time, stops at the first for which HttpClient.postSync returns true, and moves to the next URL
 * when building or posting throws.
 */
package com.eltario.teamcall.bussiness.user.kernel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.eltario.android.utils.LogUtil;
import com.eltario.teamcall.bussiness.absprotocol.OnResultCallback;
import com.eltario.teamcall.bussiness.absprotocol.WholeParcel;
import com.eltario.teamcall.bussiness.absprotocol.impl.DefaultTransaction;
import com.eltario.teamcall.bussiness.callback.ApiHandler;
import com.eltario.teamcall.bussiness.http.HttpClient;
import com.eltario.teamcall.bussiness.http.QuotedJson;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.protocol.App_Login;
import com.eltario.teamcall.bussiness.user.protocol.HTTP_GetAllAppCfg;
import com.eltario.teamcall.bussiness.user.protocol.Http_Service_GetRouterHttp;
import com.eltario.teamcall.bussiness.user.protocol.Http_Service_GetRouterList;
import com.eltario.teamcall.bussiness.user.router.RouterUrls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bootstrap module for user kernel:
 * server address configuration,
 * request sequence numbers,
 * client login 客戶端登陸
 */
public final class UserBootstrap {

    public static String unknownLabel = "未知";

    private static List<Object> pendingTasks = new ArrayList<>(12);

    private static volatile boolean isRouterLoading = false;

    public static volatile boolean isAuthCompleted = false;

    /**
     * Last id returned by nextSequence; it starts at 0, so the first request gets 1.
     */
    private static int sequence = 0;
    /**
     * Modulus for the sequence: 0x00008000 is 32768, so ids run 1 to 32767 and then come back to
     * 0.
     */
    private static int sequenceLimit = 0x00008000;
    /**
     * Guards sequence only. nextSequence locks this object rather than the class, so it does not
     * wait on the class-level lock held by login.
     */
    private static final Object sequenceLock = new Object();

    public static String gatewayHost = "0.0.0.0";
    public static String serverAddress = "0.0.0.0";
    public static int portNumber = 0;
    public static String hostAddress = "0.0.0.0";
    public static String proxyHost = "0.0.0.0";
    public static int proxyPort = 0;

    /**
     * Drops queued pending tasks first, then rebuilds the router list through loadRouters.
     */
    public static void reset() {
        pendingTasks.clear();
        refreshRouters();
    }

    public static void refreshRouters() {
        loadRouters();
    }

    /**
     * Uses the cached router URLs, not the major URL, so the router set must already be filled.
     * With an empty cache the loop does not run and no setting changes.
     */
    public static void loadAppConfigs() {
        Set<String> cacheSet = UserPreferences.getAppUrlSet();
        for (String url : cacheSet) {
            try {
                // loginTel and sercfgVer are declared final because the anonymous handler below
                // captures them. The stored version is sent to the server and is later compared
                // with the server's version.
                final String loginTel = UserPreferences.getLoginTel();
                final String sercfgVer = UserPreferences.getSercfgVer(loginTel);
                // Passes the session through DefaultTransaction.create, while GroupRequests hands
                // the session id and user id to WholeParcel.create directly.
                QuotedJson urlQj = QuotedJson
                        .of(WholeParcel.create(
                                nextSequence(),
                                2197881088L, // service type: get all app config
                                DefaultTransaction.create(UserPreferences.getHttpSessionId(), UserPreferences.getUserId()),
                                new HTTP_GetAllAppCfg(
                                        UserPreferences.getUserId(),
                                        sercfgVer,
                                        UserPreferences.getRouterType()))
                                .toJson());

                // Stops at the first router for which postSync returns true. An exception while
                // building or posting is swallowed and the next URL is tried.
                boolean answered = HttpClient.postSync(url, urlQj.toJsonLiteral(), new ApiHandler<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement result) {
                        JsonObject service = result.getAsJsonObject()
                                .getAsJsonObject("service");

                        String newSercfgVer = service.getAsJsonPrimitive("sercfgver").getAsString();

                        // Settings are reparsed only when the server's sercfgver differs from the
                        // stored one. For example, stored "3" and returned "3" leaves every
                        // preference as it was, while returned "4" rewrites them.
                        if (!sercfgVer.contentEquals(newSercfgVer)) {

                            String optionString = service.getAsJsonPrimitive("appcfginfo").getAsString();

                            // appcfginfo holds a JSON document as a string, so it is parsed a
                            // second time to reach the option fields.
                            JsonObject options = new JsonParser().parse(optionString).getAsJsonObject();

                            // All eight required options are read before anything is written. In
                            // Gson a missing key makes getAsJsonPrimitive return null and the
                            // chained getter throw, so a reply without one of them changes no
                            // preference.
                            String WebpayUrl = options.getAsJsonPrimitive("WebpayUrl").getAsString();

                            String Webrouter = options.getAsJsonPrimitive("Webrouter").getAsString();

                            String FeaturesUrl = options.getAsJsonPrimitive("FeaturesUrl").getAsString();

                            String AgreementUrl = options.getAsJsonPrimitive("AgreementUrl").getAsString();

                            String HelpUrl = options.getAsJsonPrimitive("HelpUrl").getAsString();

                            int ConfMaxMembers = options.getAsJsonPrimitive("ConfMaxMembers").getAsInt();

                            int ConfMinMembers = options.getAsJsonPrimitive("ConfMinMembers").getAsInt();

                            int ConfLogMaxCount = options.getAsJsonPrimitive("ConfLogMaxCount").getAsInt();

                            // The new version is stored first, and the eight options are stored
                            // under loginTel. The incoming-call fields and SMS texts below are
                            // written without a tel key.
                            UserPreferences.setSercfgVer(loginTel, newSercfgVer);


                            UserPreferences.setWebRouter(loginTel, Webrouter);

                            UserPreferences.setWebPayUrl(loginTel, WebpayUrl);

                            UserPreferences.setFeaturesUrl(loginTel, FeaturesUrl);

                            UserPreferences.setAgreementUrl(loginTel, AgreementUrl);

                            UserPreferences.setHelpUrl(loginTel, HelpUrl);

                            UserPreferences.setConfMaxMembers(loginTel, ConfMaxMembers);

                            UserPreferences.setConfMinMembers(loginTel, ConfMinMembers);

                            UserPreferences.setConfLogMaxCount(loginTel, ConfLogMaxCount);

                            // The top-level arrays are the defaults; the selector below can
                            // replace them.
                            JsonArray incomingnames = options.getAsJsonArray("incomingnames");

                            JsonArray incomingphones = options.getAsJsonArray("incomingphones");

                            // 0 selects the teamcall settings, 1 the teamparty ones
                            switch (0) {
                                // When options holds a teamcall object, its two arrays replace the
                                // defaults outright, so that object must carry both arrays. A
                                // missing or non-object teamcall keeps the top-level arrays.
                                case 0:
                                    if (options.has("teamcall")) {
                                        if (options.get("teamcall").isJsonObject()) {
                                            JsonObject teamcall = options.getAsJsonObject("teamcall");
                                            incomingnames = teamcall.getAsJsonArray("incomingnames");
                                            incomingphones = teamcall.getAsJsonArray("incomingphones");
                                            break;
                                        }
                                    }
                                    break;
                                // Applies the same replacement for a teamparty object; this case
                                // runs only when the selector is 1.
                                case 1:
                                    if (options.has("teamparty")) {
                                        if (options.get("teamparty").isJsonObject()) {
                                            JsonObject teamparty = options.getAsJsonObject("teamparty");
                                            incomingnames = teamparty.getAsJsonArray("incomingnames");
                                            incomingphones = teamparty.getAsJsonArray("incomingphones");
                                            break;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }


                            // Only the first name is kept. The array needs at least one entry,
                            // because get(0) throws on an empty array.
                            UserPreferences.setIncomingName(

                                    incomingnames.get(0).getAsString()
                            );


                            // Phones go into a set, so repeated numbers collapse; for example,
                            // incoming phones [a, b, a] yield a set of two.
                            Set<String> set = new HashSet<>(incomingphones.size());

                            for (JsonElement obj : incomingphones) {
                                set.add(obj.getAsString());
                            }

                            UserPreferences.setIncomingPhones(set);

                            // Both SMS texts are optional. A missing key or a JSON null leaves the
                            // stored text untouched.
                            if (options.has("othersms") && !options.get("othersms").isJsonNull()) {
                                UserPreferences.setOtherSms(options.getAsJsonPrimitive("othersms").getAsString());
                            }

                            if (options.has("appointmentsms") && !options.get("appointmentsms").isJsonNull()) {
                                UserPreferences.setAppointmentSms(options.getAsJsonPrimitive("appointmentsms").getAsString());
                            }

                        }
                    }

                    @Override
                    public void onError(ApiResult result) {
                        // Failures are only logged and the stored settings stay as they were.
                        // Whether the loop moves on to another router depends only on what
                        // postSync returns.
                        LogUtil.error("============= 获取用户配置失败：==========" + result.getMessage());
                        LogUtil.error("============= 获取用户配置失败：=====如果测试环境，写入测试配置=====");
                    }
                });

                if (answered) {
                    break;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Refreshes the cached router URL set. With nothing cached it starts from the teamcall.router
     * system property if that is set, and otherwise from RouterUrls.routerUrls. With a cache
     * present it asks the cached routers themselves.
     */
    private static void loadRouters() {

        Set<String> cacheSet = UserPreferences.getAppUrlSet();

        // A set system property wins outright: the built-in list is then not consulted at all, not
        // even for the fallback at the end of the first branch.
        Set<String> defaultUrls = System.getProperty("teamcall.router") != null ? Collections.singleton(System.getProperty("teamcall.router")) : RouterUrls.routerUrls;
        // A null cache and an empty cache both take the bootstrap path.
        if (cacheSet == null || cacheSet.size() == 0) {
            // Routers are tried in the set's iteration order. The built-in list is a HashSet, so
            // which default is asked first is not fixed.
            for (String url : defaultUrls) {
                try {

                    QuotedJson routerQj = QuotedJson.of(
                            WholeParcel.create(nextSequence(),
                                    2197880834L, // service type: get router list
                                    DefaultTransaction.create(UserPreferences.getHttpSessionId(), UserPreferences.getUserId()),
                                    new Http_Service_GetRouterList(
                                            UserPreferences.getUserId()))
                                    .toJson());
                    boolean answered = HttpClient.postSync(url, routerQj.toJsonLiteral(), new ApiHandler<JsonElement>() {
                        @Override
                        public void onSuccess(JsonElement result) {
                            // The reply's service.routers array becomes the new cached set. If
                            // service or routers is absent, the Gson chain throws.
                            JsonArray routers = result.getAsJsonObject().getAsJsonObject("service").getAsJsonArray("routers");

                            // Sizing the set to the router count with load factor 1.0 avoids any
                            // rehash while filling it. For example, 3 routers give a table of 4
                            // slots with threshold 4.
                            Set<String> set = new HashSet<>(routers.size(), 1.0f);

                            for (JsonElement obj : routers) {
                                set.add(obj.getAsString());
                            }

                            UserPreferences.setAppUrlSet(set);
                        }

                        @Override
                        public void onError(ApiResult result) {

                        }
                    });
                    // This returns instead of breaking, so an answering router skips the built-in
                    // fallback below and leaves whatever its handler stored.
                    if (answered) {
                        return;
                    }
                } catch (Exception e) {

                }
            }

            // no router answered: fall back to the built-in list
            UserPreferences.setAppUrlSet(defaultUrls);

        } else {
            // With a cache present, the first router that answers overwrites it. If none answers,
            // the old cache stays, since this branch has no built-in fallback.
            for (String url : cacheSet) {
                try {

                    QuotedJson routerQj = QuotedJson.of(
                            WholeParcel.create(nextSequence(),
                                    2197880834L, // service type: get router list
                                    DefaultTransaction.create(UserPreferences.getHttpSessionId(), UserPreferences.getUserId()),
                                    new Http_Service_GetRouterList(
                                            UserPreferences.getUserId()))
                                    .toJson());
                    boolean answered = HttpClient.postSync(url, routerQj.toJsonLiteral(), new ApiHandler<JsonElement>() {
                        @Override
                        public void onSuccess(JsonElement result) {
                            JsonArray routers = result.getAsJsonObject().getAsJsonObject("service").getAsJsonArray("routers");

                            Set<String> set = new HashSet<>(routers.size(), 1.0f);

                            for (JsonElement obj : routers) {
                                set.add(obj.getAsString());
                            }

                            UserPreferences.setAppUrlSet(set);
                        }

                        @Override
                        public void onError(ApiResult result) {

                        }
                    });
                    if (answered) {
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * 登陆
     */
    public static synchronized void login(OnResultCallback<Boolean> callback) {
        // Any exception raised here before the request is posted, for example while reading
        // preferences or building the request, is only logged. The callback then receives neither
        // accept nor fail.
        try {
            long lastLoginTime = UserPreferences.getLastLoginTime();

            long time = System.currentTimeMillis() - lastLoginTime;

            // Counts whole hours since the last login, rounded down by integer division; for
            // example, 13 h 40 min gives 13.
            long hour = time / (1000 * 60 * 60);

            // Hours of session left, with sessionExpire counted in hours. For example, an expire
            // of 24 with 13 elapsed hours leaves 11.
            long restHour = UserPreferences.getSessionExpire() - hour;

            // Logs in again once 12 or fewer hours remain. With an expire of 24, 11 hours left
            // triggers a new login, while 5 elapsed hours (19 left) goes to the else branch.
            if (restHour <= 12) {
                // Must run first, because the login request below reads the router type and is
                // posted to the major URL, and loadRouterHttp writes both.
                loadRouterHttp(UserPreferences.getLastLoginTel(), UserPreferences.getUserId());

                // Built only from stored values. The session id sent is the previous one, or 0
                // after a failed login.
                QuotedJson loginUrlQj = QuotedJson
                        .of(WholeParcel.create(UserBootstrap.nextSequence(),
                                2197881347L, // service type: app login
                                DefaultTransaction.create(UserPreferences.getHttpSessionId(), UserPreferences.getUserId()),
                                new App_Login(1,
                                        UserPreferences.getUserId(),
                                        UserPreferences.getLoginPwd(),
                                        UserPreferences.getClientId(),
                                        "",
                                        2,
                                        UserPreferences.getRouterType(),
                                        0))
                                .toJson());

                HttpClient.postAsync(UserPreferences.getMajorUrl(),
                        loginUrlQj.toJsonLiteral(), new ApiHandler<JsonElement>() {
                            @Override
                            public void onSuccess(JsonElement result) {
                                // Five service fields are required, and all are read before any is
                                // stored, so a reply missing one of them stores nothing.
                                JsonObject service = result
                                        .getAsJsonObject()
                                        .getAsJsonObject("service");

                                String name = service.getAsJsonPrimitive("name").getAsString();
                                long sessionid = service.getAsJsonPrimitive("sessionid").getAsLong();
                                String telno = service.getAsJsonPrimitive("telno").getAsString();
                                String userid = service.getAsJsonPrimitive("userid").getAsString();
                                int sessionexpire = service.getAsJsonPrimitive("sessionexpire").getAsInt();

                                UserPreferences.setLoginTel(telno);
                                UserPreferences.setUserName(telno, name);
                                UserPreferences.setHttpSessionId(sessionid);
                                UserPreferences.setUserId(userid);
                                UserPreferences.setAuth(true);
                                UserPreferences.setSessionExpire(sessionexpire);
                                // Takes the time of the reply as the new login time; the next
                                // login call measures elapsed hours from it.
                                UserPreferences.setLastLoginTime(System.currentTimeMillis());
                                // Config loading failures are swallowed, so a successful login
                                // still reports true.
                                try {
                                    loadAppConfigs();
                                } catch (Exception e) {

                                }

                                callback.accept(true);
                            }

                            @Override
                            public void onError(ApiResult result) {
                                // A failed login clears the session id to 0 and the auth flag
                                // before passing on the server's message. The last login time is
                                // not updated, so the next call tries to log in again.
                                UserPreferences.setHttpSessionId(0L);
                                UserPreferences.setAuth(false);
                                callback.fail(result.getMessage());
                            }
                        });
            } else {
                // the stored session has more than twelve hours left: it stands
                callback.accept(true);
            }
        } catch (Exception e) {
            // Errors here are only logged.
            LogUtil.error(e);
        }
    }

    /**
     * Asks the cached routers, one at a time, for the major URL and router type used by login and
     * the group requests. The first router for which postSync returns true ends the loop. Before
     * the next router is tried, an error reply or an exception resets both values to an empty
     * string.
     */
    public static void loadRouterHttp(String telno, String userId) {

        Set<String> cacheSet = UserPreferences.getAppUrlSet();
        for (String url : cacheSet) {
            try {

                QuotedJson routerHttpQj =
                        QuotedJson.of(WholeParcel.create(
                                nextSequence(),
                                2197880836L, // service type: get router http
                                DefaultTransaction.create(UserPreferences.getHttpSessionId(), UserPreferences.getUserId()),
                                new Http_Service_GetRouterHttp(
                                        userId,
                                        telno))
                                .toJson());

                boolean answered = HttpClient.postSync(url, routerHttpQj.toJsonLiteral(), new ApiHandler<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement result) {
                        JsonObject service = result
                                .getAsJsonObject()
                                .getAsJsonObject("service");
                        // Both fields must be in the reply, and they overwrite the values later
                        // returned by getMajorUrl and getRouterType.
                        String httpservurl = service.getAsJsonPrimitive("httpservurl").getAsString();
                        String routertype = service.getAsJsonPrimitive("routertype").getAsString();
                        UserPreferences.setMajorUrl(httpservurl);
                        UserPreferences.setRouterType(routertype);
                    }

                    @Override
                    public void onError(ApiResult result) {
                        UserPreferences.setMajorUrl("");
                        UserPreferences.setRouterType("");
                    }
                });

                if (answered) {
                    break;
                }

            } catch (Exception e) {
                UserPreferences.setMajorUrl("");
                UserPreferences.setRouterType("");
            }
        }
    }

    /**
     * Trace: starting from 32766, the next calls give 32767, then (32767 + 1) % 32768 = 0, then 1.
     * So 0 appears once per cycle, and the ids repeat every 32768 calls.
     */
    public static int nextSequence() {
        synchronized (sequenceLock) {
            sequence = (sequence + 1) % sequenceLimit;
            return sequence;
        }
    }

    /**
     * Reads users/<telno>/pic/header_img/<telno>.png under the app's external files directory; for
     * example, telno 100 gives .../users/100/pic/header_img/100.png. Returns null when the file is
     * absent, when BitmapFactory cannot decode it, or when any step throws, such as when
     * getExternalFilesDir returns null.
     */
    public static Bitmap loadHeaderImage(Context context, String telno) {
        Bitmap headBm = null;
        InputStream isHead = null;
        try {
            String path = context
                    .getApplicationContext()
                    .getExternalFilesDir("/users/" + telno + "/pic/header_img").getAbsolutePath();

            File fileDir = new File(path + File.separator + telno + ".png");
            if (fileDir.exists()) {
                isHead = new FileInputStream(fileDir);
                headBm = BitmapFactory.decodeStream(isHead);
            }
        } catch (Exception e) {

        } finally {
            // Closed in finally so the stream is released whether decoding succeeded or threw; a
            // failure while closing is ignored.
            if (isHead != null) {
                try {
                    isHead.close();
                } catch (IOException e) {

                }
            }
        }

        return headBm;
    }
}

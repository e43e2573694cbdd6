/*
 * Drives the app's user, group, balance and call-record calls end to end through its own business
 * classes. Each test starts an in-process MsgIo server on a free port and points the app's router
 * property at it. The Reply helper turns each callback into a blocking wait of at most 15 seconds,
 * so a test reads as a straight sequence of steps. register and login repeat the screens' steps
 * and store the session in UserPreferences, and the later calls in a test rely on that session.
 */
package com.eltario.teamcall.bussiness;

import android.app.Application;
import android.content.Intent;

import com.eltario.teamcall.bussiness.absprotocol.OnResultCallback;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.callrecord.service.CallRecordApi;
import com.eltario.teamcall.bussiness.db.ConfDao;
import com.eltario.teamcall.bussiness.db.DbInitializer;
import com.eltario.teamcall.bussiness.db.meta.ConfEntity;
import com.eltario.teamcall.bussiness.group.service.GroupApi;
import com.eltario.teamcall.bussiness.http.AppContextHolder;
import com.eltario.teamcall.bussiness.http.EnvelopeServer;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.server.ConfRecord;
import com.eltario.teamcall.server.MsgIoServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's MsgIo jobs through its own business classes, against the in-process MsgIo server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MsgIoJobsTest {

    /**
     * The account every test works with; register creates it on the fresh server before it is
     * used.
     */
    private static final String TEL = "13800000001";
    private static final String PWD = "secret1";

    /**
     * Port 0 in setUp lets the server choose a free port, and routerUrl then gives the address the
     * app must call.
     */
    private MsgIoServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new MsgIoServer(0);
        server.start();
        // The app takes its router from this property, so it must be set before any bootstrap
        // call. tearDown clears it so it does not reach other test classes.
        System.setProperty("teamcall.router", server.routerUrl());
        app = RuntimeEnvironment.getApplication();
        // Preferences and the HTTP context holder need the Robolectric application before any
        // business call runs.
        UserPreferences.initPreferences(app);
        AppContextHolder.setContext(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("teamcall.router");
        server.stop();
    }

    @Test
    public void startUpRoutesAndLoadsAppConfig() {
        // After reset, the routing set must hold only the in-process router URL.
        UserBootstrap.reset();
        assertEquals(Collections.singleton(server.routerUrl()), UserPreferences.getAppUrlSet());
        // The limits 16 and 2 and the web router on the server's own port are what the in-process
        // server answers for the config request.
        UserBootstrap.loadAppConfigs();
        String tel = UserPreferences.getLoginTel();
        assertEquals(16, UserPreferences.getConfMaxMembers(tel));
        assertEquals(2, UserPreferences.getConfMinMembers(tel));
        assertTrue(UserPreferences.getWebRouter(tel).startsWith("http://127.0.0.1:" + server.getPort() + "/"));
        assertFalse(UserPreferences.getIncomingPhones().isEmpty());
        // Loading the router for a tel with an empty second argument makes that router the major
        // URL that later calls use.
        UserBootstrap.loadRouterHttp(TEL, "");
        assertEquals(server.routerUrl(), UserPreferences.getMajorUrl());
    }

    @Test
    public void registerThenLogInAndWrongPasswordRefused() throws Exception {
        register(TEL, PWD);
        JsonObject login = login(TEL, PWD);
        assertEquals(TEL, login.get("telno").getAsString());
        // The session id returned by login must map back to the same tel on the server.
        assertEquals(TEL, server.telForSession(login.get("sessionid").getAsString()));

        // call is used instead of of, so the refusal is kept and its message compared rather than
        // failing the test.
        assertEquals("账号或密码错误", new Reply<JsonObject>().call(r -> UserApi.login(0, TEL, "wrong",
                UserPreferences.getClientId(), "", 2, UserPreferences.getRouterType(), r)).error().getMessage());
    }

    @Test
    public void resetAndChangePassword() throws Exception {
        register(TEL, PWD);
        // A second code, verified with scene 2, gives the guid that setNewPassword takes in place
        // of the old password. Logging in with the new password proves the reset took effect.
        String guid = verifiedCode(TEL, 2);
        new Reply<JsonObject>().of(r -> UserApi.setNewPassword(TEL, guid, "reset22", r));
        login(TEL, "reset22");

        // This code is requested but not checked first: setPassword takes the SMS code itself
        // along with the guid.
        String guid2 = new Reply<JsonObject>().of(r -> UserApi.requestVerCode(TEL, 2, 0, r)).get("guid").getAsString();
        new Reply<JsonObject>().of(r -> UserApi.setPassword(TEL, server.lastSmsCode(TEL), 2, guid2, "changed3", r));
        login(TEL, "changed3");
    }

    @Test
    public void groupsChangeAndVersionMoves() throws Exception {
        register(TEL, PWD);
        login(TEL, PWD);
        // The version read before and after each mutation must differ, so an add, a rename or a
        // member change is seen as a new version.
        long v0 = groupVersion();
        String id = new Reply<JsonElement>().of(r -> GroupApi.addGroup("Team", new String[]{"1", "2"}, r))
                .getAsJsonObject().get("groupid").getAsString();
        long v1 = groupVersion();
        assertNotEquals(v0, v1);
        new Reply<JsonElement>().of(r -> GroupApi.updateGroupInfo(id, "Crew", r));
        new Reply<JsonElement>().of(r -> GroupApi.updateGroupMembers(id, new String[]{"1", "3", "4"}, r));
        // getGroups with empty arguments lists the account's groups, and with a single group
        // present, index 0 is the one just edited.
        JsonObject group = new Reply<JsonElement>().of(r -> GroupApi.getGroups("", "", r))
                .getAsJsonObject().getAsJsonArray("groups").get(0).getAsJsonObject();
        assertEquals("Crew", group.get("name").getAsString());
        // The members are replaced, not merged: the update to 1, 3 and 4 leaves three numbers,
        // where a union with 1 and 2 would give four.
        assertEquals(3, group.getAsJsonArray("telnos").size());
        assertNotEquals(v1, groupVersion());
        new Reply<JsonElement>().of(r -> GroupApi.deleteGroup(id, r));
        assertEquals(0, new Reply<JsonElement>().of(r -> GroupApi.getGroups("", "", r))
                .getAsJsonObject().getAsJsonArray("groups").size());
        // Deleting the same id a second time must fail with the server's message rather than
        // succeed silently.
        assertEquals("群组不存在", new Reply<JsonElement>().call(r -> GroupApi.deleteGroup(id, r)).error().getMessage());
    }

    @Test
    public void callPermissionFollowsBalance() throws Exception {
        register(TEL, PWD);
        login(TEL, PWD);
        // A new account starts at balance 0, so the check refuses calls and asks for the notice.
        // An unknown order id queries as 0.
        assertEquals(0f, new Reply<Float>().of(r -> UserApi.searchBalance(r)), 0f);
        JsonObject refused = new Reply<JsonElement>().of(r -> UserApi.checkBalance(r)).getAsJsonObject();
        assertFalse(refused.get("allowcall").getAsBoolean());
        assertTrue(refused.get("noteshow").getAsBoolean());
        assertEquals(0, (int) new Reply<Integer>().of(r -> UserApi.queryPayOrder("order1", r)));

        // Crediting 20 on the server flips both flags, which shows the check reads the current
        // balance each time.
        server.credit(TEL, 20);
        JsonObject allowed = new Reply<JsonElement>().of(r -> UserApi.checkBalance(r)).getAsJsonObject();
        assertTrue(allowed.get("allowcall").getAsBoolean());
        assertFalse(allowed.get("noteshow").getAsBoolean());
    }

    @Test
    public void recordsArePagedIntoTheLocalDb() throws Exception {
        // The local database must be ready before the callback inserts rows into it.
        DbInitializer.init(app);
        register(TEL, PWD);
        login(TEL, PWD);
        long now = System.currentTimeMillis();
        // Two records for TEL each have two call logs spanning 60 seconds, and one more record
        // belongs to another number.
        for (String sid : new String[]{"c1", "c2"}) {
            server.addConfRecord(new ConfRecord(TEL, sid, now - 60000, now)
                    .addLog(TEL, now - 60000, "answered").addLog("13900000002", now - 50000, "answered"));
        }
        server.addConfRecord(new ConfRecord("13700000000", "other", now, now).addLog("13700000000", now, "x"));

        // Pages arrive on a background thread, so the list is synchronized and the latch waits for
        // exactly two of them.
        final List<JsonObject> pages = Collections.synchronizedList(new ArrayList<JsonObject>());
        final CountDownLatch twoPages = new CountDownLatch(2);
        // An empty start id begins paging from the first record. Each page calls onSuccess once
        // and is written to the local database inside the callback.
        CallRecordApi.getFullVocConfLog("", new ApiCallback<JsonElement>() {
            @Override
            public void onSuccess(JsonElement page) {
                JsonObject o = page.getAsJsonObject();
                pages.add(o);
                // The times are the test's own values. The member string joins the two numbers
                // with a comma, and the member count is the size of the page's call logs, which is
                // 2 here.
                ConfDao.insertConf(ConfEntity.createEntity(o.get("seqid").getAsString(), now - 60000, now,
                        o.get("confmbmode").getAsInt(), o.get("confmastertel").getAsString(), o.get("calllen").getAsString(),
                        o.get("conflogdesc").getAsString(), o.get("cleardesc").getAsString(), TEL, TEL + ",13900000002",
                        o.getAsJsonArray("calllogs").size(), o.get("confsid").getAsString(), ""));
                twoPages.countDown();
            }

            @Override
            public void onError(ApiResult result) {
            }
        });
        assertTrue(twoPages.await(15, TimeUnit.SECONDS));
        // The second page carries a JSON null nextid, which marks the end of the paging.
        assertTrue(pages.get(1).get("nextid").isJsonNull());
        ConfEntity[] stored = ConfDao.queryConfs(TEL);
        assertEquals(2, stored.length);
        assertEquals("c2", stored[0].confSid);
        // The records run from now-60000 to now, which is 60000 ms, so the server reports the call
        // length as 60 seconds.
        assertEquals("60", stored[0].callLen);
    }

    @Test
    public void lastRecordPageWithoutNextIdEndsWithoutKillingTheThread() throws Exception {
        // The fixed reply is a success page with seqid 7 and empty call logs, and it has no nextid
        // field at all, unlike the null nextid in the paged test.
        EnvelopeServer lastPage = new EnvelopeServer();
        lastPage.reply = "{\"service\":{\"rlt\":{\"enumcode\":1},\"seqid\":7,\"calllogs\":[]}}";
        // Pointing the major URL here sends the record request to this stub instead of the MsgIo
        // server.
        UserPreferences.setMajorUrl(lastPage.url());
        final AtomicReference<Throwable> uncaught = new AtomicReference<>();
        final ArrayBlockingQueue<Thread> worker = new ArrayBlockingQueue<>(1);
        CallRecordApi.getFullVocConfLog("", new ApiCallback<JsonElement>() {
            @Override
            public void onSuccess(JsonElement page) {
                // The handler is set on the worker thread itself, so an exception thrown on that
                // thread after this callback returns is recorded.
                Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.set(e));
                worker.add(Thread.currentThread());
            }

            @Override
            public void onError(ApiResult result) {
            }
        });
        // If no page arrives within 15 seconds, poll returns null and the test fails at the join.
        worker.poll(15, TimeUnit.SECONDS).join(1000); // an uncaught throw ends the thread at once
        lastPage.stop();
        assertNull(uncaught.get());
        // Exactly one request shows that paging stopped instead of asking for a following page.
        assertEquals(1, lastPage.requests.size());
    }

    @Test
    public void expiredSessionBroadcastsAndAutoLoginRenewsIt() throws Exception {
        register(TEL, PWD);
        login(TEL, PWD);
        // Adding 1 to the stored session id makes it unknown to the server, so the next call fails
        // as expired.
        UserPreferences.setHttpSessionId(UserPreferences.getHttpSessionId() + 1);
        assertEquals("会话已失效", new Reply<JsonElement>().call(r -> GroupApi.getGroupVersion(0, r)).error().getMessage());
        boolean broadcast = false;
        // The failure must also send the session-expired broadcast, which is searched for among
        // all the intents the application sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            broadcast |= "action.tc.session.expired".equals(intent.getAction());
        }
        assertTrue(broadcast);

        // The stored tel and password are the credentials the relogin must use, since the new
        // session is then checked to belong to TEL.
        UserPreferences.setLastLoginTel(TEL);
        UserPreferences.setLoginPwd(PWD);
        UserPreferences.setLastLoginTime(0);
        final CountDownLatch relogged = new CountDownLatch(1);
        // Only accept counts the latch down; fail or error leave it alone, so the wait times out
        // and the test fails.
        UserBootstrap.login(new OnResultCallback<Boolean>() {
            @Override
            public void accept(Boolean ok) {
                relogged.countDown();
            }

            @Override
            public void fail(String message) {
            }

            @Override
            public void error(Throwable throwable) {
            }
        });
        assertTrue(relogged.await(15, TimeUnit.SECONDS));
        // The session the relogin stored must map to TEL on the server.
        assertEquals(TEL, server.telForSession(String.valueOf(UserPreferences.getHttpSessionId())));
        // groupVersion asserts success, so this proves the renewed session is accepted.
        groupVersion();
    }

    /**
     * Reads sgver from a group-version query with argument 0, and fails the test if the call
     * fails.
     */
    private long groupVersion() throws Exception {
        return new Reply<JsonElement>().of(r -> GroupApi.getGroupVersion(0, r)).getAsJsonObject().get("sgver").getAsLong();
    }

    /** Register as RegistActivity (tag 1) and PasswordSettingActivity do: code, verify, set password. */
    private void register(String tel, String pwd) throws Exception {
        // reset and loadRouterHttp come first so that the account calls reach the in-process
        // router.
        UserBootstrap.reset();
        UserBootstrap.loadRouterHttp(tel, "");
        String guid = verifiedCode(tel, 3);
        new Reply<JsonObject>().of(r -> UserApi.setNewPassword(tel, guid, pwd, r));
    }

    /**
     * Requests a code for the scene, then verifies it with the code the server recorded as sent to
     * tel. The returned guid links later password calls to this verification.
     */
    private String verifiedCode(String tel, int scene) throws Exception {
        String guid = new Reply<JsonObject>().of(r -> UserApi.requestVerCode(tel, scene, 0, r)).get("guid").getAsString();
        new Reply<JsonObject>().of(r -> UserApi.checkVerifyCode(tel, server.lastSmsCode(tel), scene, guid, 0, r));
        return guid;
    }

    /** Log in as LoginActivity does, keeping the session it stores. */
    private JsonObject login(String tel, String pwd) throws Exception {
        JsonObject obj = new Reply<JsonObject>().of(r ->
                UserApi.login(0, tel, pwd, UserPreferences.getClientId(), "", 2, UserPreferences.getRouterType(), r));
        // The session, user and tel are stored as LoginActivity does, since later calls in a test
        // rely on them. The expired-session test alters the stored session afterwards.
        UserPreferences.setHttpSessionId(obj.get("sessionid").getAsLong());
        UserPreferences.setUserId(obj.get("userid").getAsString());
        UserPreferences.setLoginTel(obj.get("telno").getAsString());
        return obj;
    }

    /**
     * Lambda target that sends one request with the given callback; it may throw, so blocking
     * calls can be wrapped as well.
     */
    private interface Request<T> {
        void send(ApiCallback<T> callback) throws Exception;
    }

    /** Waits for one callback of an asynchronous or blocking app call. */
    private static final class Reply<T> implements ApiCallback<T> {
        /**
         * One-shot: a second callback would overwrite value or error, but the latch stays at zero.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * value and error are written on a callback thread and read after await; the latch's
         * countDown-before-await ordering makes those writes visible to the test thread.
         */
        private T value;
        private ApiResult error;

        @Override
        public void onSuccess(T data) {
            value = data;
            done.countDown();
        }

        @Override
        public void onError(ApiResult result) {
            error = result;
            done.countDown();
        }

        /**
         * Returns after any one callback, success or failure, and fails only if nothing arrives
         * within 15 seconds.
         */
        Reply<T> call(Request<T> request) throws Exception {
            request.send(this);
            assertTrue("no reply", done.await(15, TimeUnit.SECONDS));
            return this;
        }

        /**
         * For calls expected to succeed: an error fails the test with the server's message, and so
         * does a null result.
         */
        T of(Request<T> request) throws Exception {
            call(request);
            assertTrue(error == null ? "" : "failed: " + error.getMessage(), error == null);
            assertNotNull(value);
            return value;
        }

        /**
         * For calls expected to fail: asserts that an error arrived and returns it so its message
         * can be checked.
         */
        ApiResult error() {
            assertNotNull("expected a failure", error);
            return error;
        }
    }
}

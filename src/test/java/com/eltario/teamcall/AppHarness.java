package com.eltario.teamcall;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.EditText;

import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.server.ConfServer;
import com.eltario.teamcall.ui.activity.LoginActivity;
import com.eltario.teamcall.ui.activity.TabNavActivity;
import com.eltario.teamcall.ui.prefs.AppPrefs;
import com.google.gson.JsonObject;
import com.eltario.teamcall.server.MsgIoServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way a user does under Robolectric: the replacement server on this machine,
 * the contacts store registered, screens launched and followed as the app starts them. A test
 * class holds it as a JUnit rule: it starts before each test and ends after it.
 */
public class AppHarness extends ExternalResource {

    /**
     * Static: every controller any test launched, closed and emptied in after().
     */
    private static final java.util.List<ActivityController<?>> LAUNCHED = new java.util.ArrayList<>();

    public MsgIoServer server;
    public ConfServer confServer;

    @Override
    protected void before() throws Exception {
        server = new MsgIoServer(0);
        server.start();
        confServer = new ConfServer(server, 0);
        confServer.start();
        // Points the app at the local server; after() clears it again.
        System.setProperty("teamcall.router", server.routerUrl());
        // The stub contacts store under the contacts authority answers the app's contact queries.
        Robolectric.setupContentProvider(stubs.contacts.ContactsStoreProvider.class, "com.android.contacts");
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Every permission the manifest asks for is granted, so no screen stops at a permission
        // request.
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
    }

    /** Creates an account as RegistActivity (tag 1) and PasswordSettingActivity do: code, check, password. */
    public void register(String tel, String pwd) throws Exception {
        // Start from a fresh bootstrap before loading this account's router.
        UserBootstrap.reset();
        UserBootstrap.loadRouterHttp(tel, "");
        // The guid from the code request ties the check and the password setting to this request.
        JsonObject code = call(r -> UserApi.requestVerCode(tel, 3, 0, r));
        String guid = code.get("guid").getAsString();
        // The code is the one the local server recorded as sent by SMS to this number.
        AppHarness.<JsonObject>call(r -> UserApi.checkVerifyCode(tel, server.lastSmsCode(tel), 3, guid, 0, r));
        AppHarness.<JsonObject>call(r -> UserApi.setNewPassword(tel, guid, pwd, r));
    }

    /** A user with an account who has seen the guide logs in on LoginActivity; returns the tabs the app opens. */
    public Activity logIn(String tel, String pwd) throws Exception {
        register(tel, pwd);
        // Guide marked as seen and the user logged out, so the app shows LoginActivity's form.
        AppPrefs.setFirstLaunchDone();
        UserPreferences.setLoginTag(false);
        Activity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.et_tel)).setText(tel);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(pwd);
        login.findViewById(R.id.btn_login).performClick();
        // Login must open TabNavActivity within 10 s and leave the user authorised.
        Activity tabs = next(10000);
        if (!(tabs instanceof TabNavActivity) || !UserPreferences.isAuth()) throw new AssertionError("not logged in");
        return tabs;
    }

    public interface Request<T> {
        void send(ApiCallback<T> callback) throws Exception;
    }

    /** Waits for the reply of one of the app's server calls; a failure throws its message. */
    public static <T> T call(Request<T> request) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // reply[0] holds the data, reply[1] the error message.
        final Object[] reply = new Object[2];
        request.send(new ApiCallback<T>() {
            @Override
            public void onSuccess(T data) {
                reply[0] = data;
                done.countDown();
            }

            @Override
            public void onError(ApiResult result) {
                reply[1] = result.getMessage();
                done.countDown();
            }
        });
        // 15 s without a reply, or an error, throws with the message (null on a timeout).
        if (!done.await(15, TimeUnit.SECONDS) || reply[1] != null) throw new AssertionError("no reply: " + reply[1]);
        @SuppressWarnings("unchecked") T data = (T) reply[0];
        return data;
    }

    @Override
    protected void after() {
        // The app ends with the test: its screens close, so their timers and connections stop.
        for (ActivityController<?> controller : LAUNCHED) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException closedAlready) {
                // the screen had already gone this far
            }
        }
        LAUNCHED.clear();
        // The conference SDK's threads outlive a test: what they do late (a conference search
        // that binds the app's preferences, the broadcast answering a closed socket) is done while
        // this test's app is still here.
        settleSdk();
        // The servers stop only after the SDK work queued so far has run.
        confServer.stop();
        server.stop();
        try {
            // Waits until every socket receiver thread has ended, now that the servers are gone.
            waitFor(() -> {
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (t.isAlive() && t.getName().startsWith("SocketReceiverThread-")) return false;
                return true;
            }, 10000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Second settle: runs the callbacks those closing receivers queued.
        settleSdk();
        System.clearProperty("teamcall.router");
    }

    /** Waits until the jobs and results queued on the SDK's two callback threads have run. */
    private static void settleSdk() {
        try {
            // Reaches the SDK's static executors by field name; renaming them breaks every test's
            // teardown.
            Class<?> dispatcher = Class.forName("com.zenririo.tcsdk.voc.conf.CallbackDispatcher");
            for (String name : new String[]{"jobs", "results"}) {
                java.lang.reflect.Field field = dispatcher.getDeclaredField(name);
                field.setAccessible(true);
                // An empty task queued behind all others; with one task running at a time, its end
                // means all earlier tasks have run.
                java.util.concurrent.Future<?> done = ((java.util.concurrent.ExecutorService) field.get(null)).submit(() -> { });
                // waitFor also idles the main looper, so SDK tasks that post to it can finish.
                waitFor(done::isDone, 15000);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Run what is queued on the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            // Returns false rather than throwing once the time is up.
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /**
     * A null intent builds the activity with its default intent.
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null
                ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        // Recorded so after() can close it.
        LAUNCHED.add(controller);
        // setup() takes the activity through create, start, post-create, resume and visible.
        return controller.setup().get();
    }

    /** Waits for the next activity the app starts and launches it. */
    @SuppressWarnings("unchecked")
    public static Activity next(long ms) throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes each intent; one without a component is dropped and the
        // wait goes on.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent() != null, ms);
        // null when the app started nothing in time.
        if (started[0] == null || started[0].getComponent() == null) return null;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
        return launch(type, started[0]);
    }

    /** Taps the view of the screen that shows this text, as a user does. */
    public static void click(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), text).performClick();
        // Idle the main looper so the tap's effects have run on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under this one that shows exactly this text, or null. */
    public static View find(View view, String text) {
        // Exact match through contentEquals; depth-first, the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The activity's name and the text it shows. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(":");
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not VISIBLE is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }
}

package com.eltario.teamcall;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltario.teamcall.server.ConfServer;
import com.eltario.teamcall.server.MsgIoServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way a user does under Robolectric: the replacement server on this machine,
 * the contacts store registered, screens launched and followed as the app starts them.
 */
public class AppHarness {

    public final MsgIoServer server;
    public final ConfServer confServer;

    public AppHarness() throws Exception {
        server = new MsgIoServer(0);
        server.start();
        confServer = new ConfServer(server, 0);
        confServer.start();
        System.setProperty("teamcall.router", server.routerUrl());
        Robolectric.setupContentProvider(stubs.contacts.ContactsStoreProvider.class, "com.android.contacts");
    }

    public void stop() {
        confServer.stop();
        server.stop();
        System.clearProperty("teamcall.router");
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null
                ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Waits for the next activity the app starts and launches it. */
    @SuppressWarnings("unchecked")
    public static Activity next(long ms) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
        if (started[0] == null || started[0].getComponent() == null) return null;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
        return launch(type, started[0]);
    }

    /** The activity's name and the text it shows. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(":");
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }
}

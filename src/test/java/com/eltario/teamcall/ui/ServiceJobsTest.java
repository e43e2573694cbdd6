/*
 * Robolectric tests that drive the logged-in app through its service screens: help and about
 * pages, feedback, optional and forced updates, push notifications with launcher badges, the
 * no-network banner, crash handling and FAQ image errors. Each test logs in through the AppHarness
 * rule, clicks real views and follows each screen it opens, then checks what the device shadows
 * recorded: started intents, dialogs, toasts, notifications, broadcasts and logs. Update tests
 * stage a package archive with the shadow package manager before running UpdateService, so the
 * signature check has something to compare. The private helpers at the end collect the update
 * dialog, the service start, the last badge count and the signed web URL.
 */
package com.eltario.teamcall.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eltario.teamcall.AppHarness;
import com.eltario.teamcall.R;
import com.eltario.teamcall.ui.activity.AnswerProblemActivity;
import com.eltario.teamcall.ui.activity.CommonProblemActivity;
import com.eltario.teamcall.ui.activity.ServiceInfoActivity;
import com.eltario.teamcall.ui.activity.SettingsAboutActivity;
import com.eltario.teamcall.ui.activity.SimpleWebShowActivity;
import com.eltario.teamcall.ui.activity.TabNavActivity;
import com.eltario.teamcall.ui.activity.UserFeedBackActivity;
import com.eltario.teamcall.ui.activity.UserProtocolActivity;
import com.eltario.teamcall.ui.prefs.AppPrefs;
import com.eltario.teamcall.ui.service.UpdateService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 28-33: help and about, feedback, app update, push messages, network banner, crash handling. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * Phone number used for every login, always with the same password.
     */
    private static final String TEL = "13800000001";
    /**
     * Gives each test a fresh harness with a local server, whose port appears in the signed web
     * URLs.
     */
    @Rule
    public final AppHarness harness = new AppHarness();
    /**
     * Shared application context; its package, notification and connectivity managers are read
     * through their shadows.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void helpOffersTheHotlineTheFaqPagesAndAboutShowsTheVersionAndAgreement() throws Exception {
        View mine = mine(harness.logIn(TEL, "abcd1234"));
        mine.findViewById(R.id.tab_nav_3_server).performClick();
        Activity service = AppHarness.next(5000);
        assertTrue(service instanceof ServiceInfoActivity);
        AppHarness.click(service, "客服电话");
        // The hotline tap only shows a confirmation dialog under this tag, and the dial intent is
        // started only after its finish button is clicked.
        DialogFragment prompt = (DialogFragment) service.getFragmentManager().findFragmentByTag("dial-service-tip");
        prompt.getDialog().findViewById(R.id.conf_finish_tip_dialog_finish_btn).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01012345678", dial.getDataString());

        AppHarness.click(service, "常见问题");
        Activity faq = AppHarness.next(5000);
        assertTrue(faq instanceof SimpleWebShowActivity);
        // The FAQ page must load the router URL with webtype 3, while the service agreement
        // further down uses 2.
        assertSigned(faq, R.id.activity_simple_web_show_web, "3");

        mine.findViewById(R.id.tab_nav_3_help).performClick();
        Activity problems = AppHarness.next(5000);
        assertTrue(problems instanceof CommonProblemActivity);
        ListView list = problems.findViewById(R.id.lv_problem);
        // Clicking position 1 opens the second question, whose answer must mention 16 people.
        list.performItemClick(null, 1, 1);
        Activity answer = AppHarness.next(5000);
        assertTrue(answer instanceof AnswerProblemActivity);
        assertTrue(((TextView) answer.findViewById(R.id.tv_answer)).getText().toString().contains("16人"));

        mine.findViewById(R.id.tab_nav_3_setting).performClick();
        AppHarness.click(AppHarness.next(5000), "关于小会");
        Activity about = AppHarness.next(5000);
        assertTrue(about instanceof SettingsAboutActivity);
        assertEquals("小会 1.0", ((TextView) about.findViewById(R.id.activity_setting_nav_about_version)).getText());
        AppHarness.click(about, "小会服务条款");
        Activity protocol = AppHarness.next(5000);
        assertTrue(protocol instanceof UserProtocolActivity);
        assertSigned(protocol, R.id.activity_user_protocol_web, "2");
    }

    @Test
    public void feedbackCountsTheWordsLeftAndStopsAtTheHiddenPattern() throws Exception {
        View mine = mine(harness.logIn(TEL, "abcd1234"));
        mine.findViewById(R.id.tab_nav_3_server).performClick();
        AppHarness.click(AppHarness.next(5000), "意见反馈");
        Activity feedback = AppHarness.next(5000);
        assertTrue(feedback instanceof UserFeedBackActivity);
        // The field takes 200 characters at most, so the count stops at 0.
        ((EditText) feedback.findViewById(R.id.activity_opinion_tickling_edit)).setText(new String(new char[210]).replace('\0', '话'));
        assertEquals("0", ((TextView) feedback.findViewById(R.id.activity_opinion_tickling_edit_text_num)).getText());
        ((EditText) feedback.findViewById(R.id.activity_opinion_tickling_edit)).setText("通话很清楚");
        // Five characters typed leave 200 - 5 = 195.
        assertEquals("195", ((TextView) feedback.findViewById(R.id.activity_opinion_tickling_edit_text_num)).getText());
        AppHarness.click(feedback, "提交");
        // The pattern an opinion must match is a hidden blank, which matches no text, so nothing is sent.
        assertEquals("", ShadowToast.getTextOfLatestToast());
        // No progress dialog means no submit request was started.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
    }

    @Test
    public void anOptionalUpdateIsOfferedOnceIn12HoursDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // Version code 2, named 2.0; the last argument is false here and true in the forced test,
        // where the dismiss button is hidden.
        harness.server.publish(2, "2.0", false);
        harness.logIn(TEL, "abcd1234");
        AlertDialog offer = updateDialog();
        // An optional offer keeps its negative button, labelled to ignore this version.
        assertEquals("忽略该版本", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent start = updateStart();

        // The archive the device reads from the download is this app, version 2, signed as installed.
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "teamcall.apk");
        // The archive signature aa55 matches the one archive() gives the installed app, so the
        // download passes the check.
        archive(apk, app.getPackageName(), "aa55");
        // Start id 1; the service reads the apkUrl extra from the intent collected above.
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 100 carries the download progress; the test waits up to 10000 ms for its
        // text to say the download is done and can be installed.
        assertTrue(AppHarness.waitFor(() -> shadowOf(nm).getNotification(100) != null
                && "下载完成,点击安装".equals(shadowOf(nm).getNotification(100).extras.getString(Notification.EXTRA_TEXT)), 10000));
        // The file now holds the bytes served for the APK URL, so the download overwrote the path
        // staged by archive().
        assertEquals("TeamCall 2.0 update stand-in\n", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's file provider, not a plain file path.
        assertEquals("com.eltario.teamcall.provider", install.getData().getAuthority());

        // Within 12 hours the same version is not offered again.
        AppHarness.launch(TabNavActivity.class, null);
        // The condition is never true, so this only lets 1500 ms pass for the relaunched tabs to
        // run their update check.
        AppHarness.waitFor(() -> false, 1500);
        // The latest dialog is still the first offer, so the relaunch showed nothing new.
        assertSame(offer, ShadowDialog.getLatestDialog());
        // Once 12 hours have passed since it was shown, it is offered again.
        AppPrefs.setUpdateTipTime("2.0", System.currentTimeMillis() - 13 * 3600000L);
        AppHarness.launch(TabNavActivity.class, null);
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != offer, 10000));
    }

    @Test
    public void aForcedUpdateCannotBeDismissedAndADownloadSignedByAnotherKeyIsDropped() throws Exception {
        harness.server.publish(2, "2.0", true);
        harness.logIn(TEL, "abcd1234");
        AlertDialog forced = updateDialog();
        // A forced update hides the ignore button and cannot be cancelled, so the only way out is
        // the update itself.
        assertFalse(forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        assertFalse(shadowOf(forced).isCancelable());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent start = updateStart();

        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "teamcall.apk");
        // bb66 differs from the aa55 set on the installed app, so the signature check must reject
        // the download.
        archive(apk, app.getPackageName(), "bb66");
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHarness.waitFor(() -> shadowOf(nm).getNotification(100) != null
                && "更新失败".equals(shadowOf(nm).getNotification(100).extras.getString(Notification.EXTRA_TEXT)), 10000));
        // The rejected file is deleted and no installer activity is started.
        assertFalse(apk.exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Restarted as sticky after the process was killed mid-download, it has no intent: it says so and stops.
        UpdateService restarted = Robolectric.buildService(UpdateService.class).create().get();
        // Null intent with start id 2: the service must toast that it could not get the download
        // link and stop itself.
        restarted.onStartCommand(null, 0, 2);
        assertEquals("获取下载链接失败", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void aShownPushIsRepostedLocallyWithABadgeAndAClickClearsThem() throws Exception {
        harness.logIn(TEL, "abcd1234");
        // A launcher that takes badge counts.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "fr.neamar.kiss";
        home.activityInfo.name = "fr.neamar.kiss.MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);

        // A push feedback broadcast of type 5 with a title and content; the receiver must repost
        // it as a local notification.
        app.sendBroadcast(new Intent("com.tencent.android.tpush.action.FEEDBACK").putExtra("type", 5)
                .putExtra("title", "小会").putExtra("content", "今晚八点系统维护"));
        // Receivers run on the main looper, so it is idled before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The local copy is posted under notification id 1.
        Notification local = shadowOf(nm).getNotification(1);
        assertEquals("今晚八点系统维护", local.extras.getString(Notification.EXTRA_TEXT));
        // One shown push gives a badge of 1.
        assertEquals(1, lastBadge());

        // A tap opens the tabs and is reported as a click, which clears the notifications and the badge.
        local.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TabNavActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Clearing must remove every notification, not just the tapped one.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, lastBadge());
    }

    @Test
    public void homeShowsTheNoNetworkBannerWhileConnectivityIsLost() throws Exception {
        Activity tabs = harness.logIn(TEL, "abcd1234");
        // The banner belongs to the fragment of the first tab, found by its tag.
        View banner = tabs.getFragmentManager().findFragmentByTag("nav_1").getView().findViewById(R.id.net_dis_banner);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With every network removed, the connectivity broadcast must make the banner visible.
        shadowOf(cm).clearAllNetworks();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A connected Wi-Fi network brings connectivity back, and the next broadcast must hide the
        // banner.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void anUncaughtExceptionIsLoggedClosesTheScreensAndAsksForTheProcessExit() throws Exception {
        Activity tabs = harness.logIn(TEL, "abcd1234");
        // Holds the status passed to System.exit; -1 means exit was never requested.
        final int[] exit = {-1};
        // Allows every permission but turns System.exit into a SecurityException, so the test JVM
        // survives while the status is recorded.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The throw ends the thread uncaught, so it goes to the default uncaught-exception
            // handler, which must log it, finish the screens and ask for exit 1.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            // Joining ensures the handler has run before the checks.
            crashing.join();
        } finally {
            // Removed in finally, so later tests run without the exit guard even if the thread
            // setup throws.
            System.setSecurityManager(null);
        }
        // Finishing the screens may be posted to the main thread, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, exit[0]);
        assertTrue(tabs.isFinishing());
        boolean logged = false;
        // Passes if any entry under the LogUtil tag carries the thrown exception with message
        // boom.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogUtil"))
            logged |= item.throwable != null && "boom".equals(item.throwable.getMessage());
        assertTrue(logged);
    }

    @Test
    public void anImageThatFailsToLoadLeavesTheFaqPageShown() throws Exception {
        Activity faq = AppHarness.launch(SimpleWebShowActivity.class, null);
        WebView web = (WebView) faq.findViewById(R.id.activity_simple_web_show_web);
        // A request with isForMainFrame false, as a failed image inside the page would report.
        android.webkit.WebResourceRequest image = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("http://web.example/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        // The error object is null; only the request tells the client what failed.
        shadowOf(web).getWebViewClient().onReceivedError(web, image, null);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The page stays visible and the error view stays hidden, because only a main-frame error
        // should swap them.
        assertEquals(View.GONE, faq.findViewById(R.id.activity_simple_web_show_web_error_view).getVisibility());
    }

    /**
     * Returns the badge_count of the last broadcast sent with one, or -1 if none was sent.
     */
    private int lastBadge() {
        int count = -1;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (sent.hasExtra("badge_count")) count = sent.getIntExtra("badge_count", -1);
        return count;
    }

    /** The start of UpdateService, past the services the login started. */
    private static Intent updateStart() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        // Skips services started during login until the UpdateService start is found; an empty
        // queue returns null and fails the next assertion.
        do start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (start != null && !start.getComponent().getClassName().equals(UpdateService.class.getName()));
        assertNotNull(start);
        // The download URL passed to the service must point at the server's APK path.
        assertTrue(start.getStringExtra("apkUrl").endsWith("/apk/teamcall.apk"));
        return start;
    }

    /**
     * Makes the installed app signed with aa55 and registers what the package manager reports for
     * the archive path: the given package, version code 2 and the given signature. The file itself
     * need not exist yet.
     */
    private void archive(File apk, String packageName, String signature) {
        Signature installed = new Signature("aa55");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{installed};
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 2;
        info.signatures = new Signature[]{new Signature(signature)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
    }

    private static AlertDialog updateDialog() throws Exception {
        // Waits up to 10000 ms for an AlertDialog to become the latest dialog, then requires that
        // it is still showing.
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Reads the last URL loaded into the page's WebView and checks the router path on the harness
     * server with apptype 0, bver 1 and the given webtype.
     */
    private void assertSigned(Activity page, int webId, String webType) {
        String url = shadowOf((WebView) page.findViewById(webId)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + harness.server.getPort() + "/web/router.ashx?apptype=0&bver=1&webtype=" + webType + "&sign="));
        // The URL must end with a sign parameter of exactly 32 lowercase hex digits.
        assertTrue(url, url.matches(".*&sign=[0-9a-f]{32}"));
    }

    /**
     * Switches to the fourth footer tab and returns the root view of its fragment, tagged nav_4.
     */
    private static View mine(Activity tabs) {
        tabs.findViewById(R.id.tab_foot_radiobutton_4).performClick();
        return tabs.getFragmentManager().findFragmentByTag("nav_4").getView();
    }

}

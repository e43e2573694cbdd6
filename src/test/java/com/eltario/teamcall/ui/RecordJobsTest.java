/*
 * Robolectric tests that drive the app's screens against harness.server to check conference
 * records: the Home tab list (order, naming, offline banner, refresh and local delete), a record's
 * details screen (members, logs, renaming into a group, group SMS, redial) and playing its
 * recording through PlayerService. Each test seeds records on the server, logs in through
 * AppHarness, then clicks views and advances the main looper, because queued main-thread work only
 * runs when the shadow looper is idled. Started services are not run on their own: the tests take
 * PlayerService's start intent with nextService, hand it to a ServiceController and number each
 * startId themselves. The helpers rows, text and awaitDialog are package-visible so other test
 * classes can reuse them.
 */
package com.eltario.teamcall.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.android.utils.contact.ContactWriter;
import com.eltario.teamcall.AppHarness;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callrecord.service.CallRecordApi;
import com.eltario.teamcall.bussiness.db.ConfAliasDao;
import com.eltario.teamcall.bussiness.db.ConfDao;
import com.eltario.teamcall.bussiness.group.service.GroupApi;
import com.eltario.teamcall.server.ConfRecord;
import com.eltario.teamcall.ui.activity.CallRecordDetailsActivity;
import com.eltario.teamcall.ui.activity.CallRecordingActivity;
import com.eltario.teamcall.ui.activity.ConfPrepareActivity;
import com.eltario.teamcall.ui.cache.GroupCache;
import com.eltario.teamcall.ui.service.PlayerService;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-10: the Home tab's conference records, a record's details, playing its recording. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    /**
     * HOST is the user who logs in and hosts most records; A gets a contact named Alice in setUp,
     * while B and C have no contact, so they show as bare numbers in rows, logs and grids.
     */
    private static final String HOST = "13800000001";
    private static final String PWD = "secret123";
    private static final String A = "13900000002";
    private static final String B = "13900000003";
    private static final String C = "13900000004";
    /**
     * One hour in milliseconds, used to space record start times so that their order in the list
     * is known.
     */
    private static final long HOUR = 3600_000L;

    /**
     * Supplies harness.server and the logIn, waitFor, next and call helpers used throughout; a new
     * instance is created for each test.
     */
    @Rule
    public final AppHarness harness = new AppHarness();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // a new process: no player is left from an earlier test
        PlayerService.mediaPlayer = null;
        // Gives A a contact name, which is why the expected rows, log lines and grid entries say
        // "Alice" for A but show B's number as it stands.
        ContactWriter.addContact(app, "Alice", Arrays.asList(A));
    }

    /**
     * Three records are seeded, but only c1 is expected in the list: "single" has a log from the
     * host alone, and "others" has another host and member B.
     */
    @Test
    public void homeTabListsRecordsNewestFirstAndSwipeDeletesLocally() throws Exception {
        long now = System.currentTimeMillis();
        record("c1", now - 2 * HOUR, HOST, A);
        harness.server.addConfRecord(new ConfRecord(HOST, "single", now - HOUR, now - HOUR).addLog(HOST, now - HOUR, "x"));
        record("others", now - HOUR, "13700000000", B);
        Activity tabs = harness.logIn(HOST, PWD);
        Fragment home = tabs.getFragmentManager().findFragmentByTag("nav_1");
        // Records arrive from the server asynchronously, so the row count is polled for up to ten
        // seconds instead of being read at once.
        assertTrue(AppHarness.waitFor(() -> rows(home).size() == 1, 10000));
        assertEquals("Alice", text(rows(home).get(0), R.id.conf_dial_record_adapter_item_names));
        // The count includes the host: c1 has HOST plus A, so it reads 2.
        assertEquals("2人通话", text(rows(home).get(0), R.id.conf_dial_record_adapter_item_count));
        // no reminder yet: the banner offers a new one; the network banner shows while offline
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.tab_nav1_preconf_banner_non_txt).getVisibility());
        assertEquals(View.GONE, home.getView().findViewById(R.id.tab_nav1_preconf_banner_alarm_latest).getVisibility());
        View offline = home.getView().findViewById(R.id.net_dis_banner);
        // Clearing the shadow's networks and sending CONNECTIVITY_ACTION is what tells the Home
        // fragment that the phone is offline; the banner is then polled until it turns visible.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHarness.waitFor(() -> offline.getVisibility() == View.VISIBLE, 5000));

        // a group with the same members names the next record; pull to refresh brings it in on top
        AppHarness.<JsonElement>call(r -> GroupApi.addGroup("Crew", new String[]{HOST, B, C}, r));
        GroupCache.reload();
        record("c2", now - HOUR, HOST, B, C);
        ((LRecyclerView) home.getView().findViewById(R.id.lrecyclerview)).refresh();
        // Advances the main looper's clock by a second so that the refresh's queued and delayed
        // work runs before the rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppHarness.waitFor(() -> rows(home).size() == 2, 10000));
        // c2 started one hour ago and c1 two hours ago, so c2 is row 0 (newest first); its count 3
        // is HOST, B and C.
        assertEquals("Crew", text(rows(home).get(0), R.id.conf_dial_record_adapter_item_names));
        assertEquals("3人通话", text(rows(home).get(0), R.id.conf_dial_record_adapter_item_count));
        assertEquals("Alice", text(rows(home).get(1), R.id.conf_dial_record_adapter_item_names));
        // Taking the group's name is also expected to store it as the host's first conference
        // alias.
        assertEquals("Crew", ConfAliasDao.queryAliases(HOST)[0].name);

        // The row's delete button is clicked directly; only the local table is checked, which must
        // end with c1 alone.
        rows(home).get(0).findViewById(R.id.conf_record_btn_del).performClick();
        assertTrue(AppHarness.waitFor(() -> ConfDao.queryConfs(HOST).length == 1, 10000));
        assertEquals(1, rows(home).size());
        assertEquals("c1", ConfDao.queryConfs(HOST)[0].confSid);
        // the server goes on from what this phone has, so the next pull does not bring it back
        ((LRecyclerView) home.getView().findViewById(R.id.lrecyclerview)).refresh();
        // (the clock runs on, so the pull ends and the list takes the next one)
        AppHarness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return false;
        }, 1500);
        // Still one: the deleted c2 does not come back from a normal pull.
        assertEquals(1, ConfDao.queryConfs(HOST).length);
        // ConfLogMarkDiff (sent for another phone) starts the list again
        AppHarness.<JsonElement>call(r -> CallRecordApi.markConfLogDiff(r));
        ((LRecyclerView) home.getView().findViewById(R.id.lrecyclerview)).refresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppHarness.waitFor(() -> ConfDao.queryConfs(HOST).length == 2, 10000));
    }

    /**
     * c1 has HOST, A and B, so the details grid holds three members and the log list holds the
     * host's one log plus two per member.
     */
    @Test
    public void recordDetailsNameTheRecordAsAGroupSmsAndRedial() throws Exception {
        record("c1", System.currentTimeMillis() - HOUR, HOST, A, B);
        CallRecordDetailsActivity details = openDetails(harness.logIn(HOST, PWD));

        ListAdapter members = ((android.widget.GridView) details.findViewById(R.id.activity_call_record_details_grid_View)).getAdapter();
        // Three members: the host, listed first, then A and B.
        assertEquals(3, members.getCount());
        assertEquals(HOST, ((ContactEntity) members.getItem(0)).tel);
        ListAdapter logs = ((android.widget.ListView) details.findViewById(R.id.activity_call_record_details_list_View)).getAdapter();
        // Five lines: record writes one "connected" log for the host and a ringing and a connected
        // log for each member, so 1 + 2 × 2 = 5.
        assertEquals(5, logs.getCount());
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < logs.getCount(); i++) {
            View line = logs.getView(i, null, null);
            // The left text starts with a token followed by a space; replaceFirst drops that token
            // so only the name remains, and the right text (the state) is appended after one
            // space.
            lines.add(text(line, R.id.call_details_list_adapter_item_txt_left).replaceFirst("^\\S+ ", "")
                    + " " + text(line, R.id.call_details_list_adapter_item_txt_right));
        }
        // Passing the list's text as the message shows every line if this fails; A is matched by
        // contact name and B by its number.
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("我（发起人） 已接通", "Alice 振铃", "Alice 已接通", B + " 已接通")));

        // a new name offers a group of the same members, made on the server
        rename(details, "Team");
        // awaitDialog polls for up to ten seconds for a showing dialog fragment with this tag, so
        // the offer made after the rename is found once it appears.
        Dialog offer = awaitDialog(details, "add-group-prompt");
        offer.findViewById(R.id.custom_alert_dialog_position_btn).performClick();
        // Confirming the offer creates the group on the server; serverGroupName reads the first
        // group there, which is the only one this test makes.
        assertTrue(AppHarness.waitFor(() -> "Team".equals(serverGroupName()), 10000));
        assertEquals("Team", ConfAliasDao.queryAliases(HOST)[0].name);
        JsonArray tels = serverGroup().getAsJsonArray("telnos");
        // The group holds all three numbers of the record: HOST, A and B.
        assertEquals(3, tels.size());
        // a later name renames that group
        rename(details, "Squad");
        // A second name renames the same group instead of offering a new one, and the details
        // header shows the new name.
        assertTrue(AppHarness.waitFor(() -> "Squad".equals(serverGroupName()), 10000));
        assertEquals("Squad", ((TextView) details.findViewById(R.id.activity_call_record_details_group_name)).getText().toString());
        // an empty name drops the record's name (the group stays)
        rename(details, "");
        // An empty name removes the record's alias locally, while the server group keeps its last
        // name.
        assertEquals(0, ConfAliasDao.queryAliases(HOST).length);
        assertEquals("Squad", serverGroupName());

        details.onMenuClick(null);
        AppHarness.waitFor(() -> true, 0);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.options_ll)).getChildAt(0).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        // The SMS goes to the record's members other than the host, joined with ';'.
        assertEquals("smsto:" + A + ";" + B, sms.getDataString());

        // Redial opens the prepare screen, reached through AppHarness.next, which waits for up to
        // five seconds for the next activity.
        details.onMultiDialClick(null);
        ConfPrepareActivity prepare = (ConfPrepareActivity) AppHarness.next(5000);
        ListAdapter grid = ((android.widget.GridView) prepare.findViewById(R.id.activity_multiplayer_grid_view)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) names.add(((ContactEntity) grid.getItem(i)).name);
        // A appears by its contact name and B, which has no contact, by its number.
        assertEquals(Arrays.asList("", "Alice", B, "13", ""), names);
    }

    @Test
    public void aRecordingPlaysPausesResumesAndSeeks() throws Exception {
        // a conference held from the screens leaves a record with its recording
        com.zenririo.tcsdk.voc.conf.net.UserSession.clear();
        Activity tabs = harness.logIn(HOST, PWD);
        harness.server.credit(HOST, 20);
        ConferenceJobsTest.end(ConferenceJobsTest.callAndAwaitAnswer(tabs, A));
        // After the call ends, six seconds of idling are given before the local record table is
        // polled for the new record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(AppHarness.waitFor(() -> ConfDao.queryConfs(HOST).length == 1, 10000));
        // The recording's URL is taken from the server for the record's confSid, so the shadow
        // player can be given media info for that exact source.
        String url = harness.server.recordingUrl(ConfDao.queryConfs(HOST)[0].confSid);
        // Robolectric's MediaPlayer decodes nothing: it is told the length of what the URL holds
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        CallRecordDetailsActivity details = openDetails(tabs);
        // The recording bar on the details screen is expected to be visible because this record
        // has a recording.
        assertEquals(View.VISIBLE, details.findViewById(R.id.activity_call_record_details_callRecording).getVisibility());

        details.findViewById(R.id.activity_call_record_details_play).performClick();
        // The play click only queues a service start; the test builds PlayerService with that
        // intent and delivers it as startId 1, and each later start raises the id (2, 3, 4).
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class, nextService()).create();
        player.startCommand(0, 1);
        idle(1000);
        // mediaPlayer is a static field the service sets, which is why setUp clears it between
        // tests.
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // The played stream is expected to be cached under cacheDir/video-cache; a file ending in
        // ".download" is still being written, so the loop waits for exactly one finished file and
        // keeps it in cached[0] (an array, since the lambda can only capture effectively final
        // variables).
        File cache = new File(app.getCacheDir(), "video-cache");
        File[] cached = new File[1];
        assertTrue(AppHarness.waitFor(() -> cache.listFiles() != null && cache.listFiles().length == 1
                && !(cached[0] = cache.listFiles()[0]).getName().endsWith(".download"), 10000));
        // The cached bytes must equal what the server serves at the same URL.
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(readAll(served), Files.readAllBytes(cached[0].toPath()));
        }

        CallRecordingActivity recording = openRecording(details);
        TextView all = (TextView) recording.findViewById(R.id.time_all);
        TextView cur = (TextView) recording.findViewById(R.id.time_cur);
        idle(1000);
        // The 60000 ms length shows as 1:00; the current time reads 0:02 after one second of
        // idling on the details screen and one here.
        assertEquals("1:00", all.getText().toString());
        assertEquals("0:02", cur.getText().toString());

        View button = recording.findViewById(R.id.activity_call_recording_btn_playOrPause);
        // Pausing goes through a new service start (id 2); two more seconds of idling must leave
        // the time at 0:02.
        button.performClick();
        player.withIntent(nextService()).startCommand(0, 2);
        idle(2000);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals("0:02", cur.getText().toString());
        // Resuming (start id 3) and one more second move the time to 0:03.
        button.performClick();
        player.withIntent(nextService()).startCommand(0, 3);
        idle(1000);
        assertEquals("0:03", cur.getText().toString());

        SeekBar seek = (SeekBar) recording.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as a user drag to 30000 ms; after one second the label
        // reads 0:30 and the progress lies between 30000 and 31000 ms, the seek target plus up to
        // a second of playback.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
        idle(1000);
        assertEquals("0:30", cur.getText().toString());
        assertTrue(seek.getProgress() >= 30000 && seek.getProgress() < 31000);

        // Played from the start again, the cached file's share is reported once, not once per start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(android.net.Uri.fromFile(cached[0]).toString()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // getBroadcastIntents keeps every broadcast sent in the test, so the count is taken before
        // the replay and must grow by exactly one.
        int reports = cacheReports();
        // The start intent is built by hand with msg 1 and the recording URL and delivered as
        // start id 4.
        player.withIntent(new Intent(app, PlayerService.class).putExtra("msg", 1).putExtra("confrecordurl", url)).startCommand(0, 4);
        idle(500);
        assertEquals(reports + 1, cacheReports());
    }

    @Test
    public void aBrokenStreamShowsTheErrorAndRetryGoesOnWhereItStopped() throws Exception {
        ConfRecord record = recordedConference();
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The shadow player raises an error with these codes five seconds into playback; the
        // returned event is kept so it can be removed before the retry.
        ShadowMediaPlayer.MediaEvent dropOut = media.scheduleErrorAtOffset(5000, 261, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.recordUrl), media);
        CallRecordDetailsActivity details = openDetails(harness.logIn(HOST, PWD));
        CallRecordingActivity recording = openRecording(details);
        TextView cur = (TextView) recording.findViewById(R.id.time_cur);
        View button = recording.findViewById(R.id.activity_call_recording_btn_playOrPause);

        button.performClick();
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class, nextService()).create();
        player.startCommand(0, 1);
        // Six seconds of idling pass the five-second error, after which the latest toast must be
        // the app's network error text.
        idle(6000);
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());

        // With the error event removed, the retry can play past the five-second point.
        media.removeEventAtOffset(5000, dropOut);
        button.performClick();
        player.withIntent(nextService()).startCommand(0, 2);
        idle(2000);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // The retry must go on from about five seconds instead of the start: five plus roughly two
        // seconds of playback gives 0:06 or 0:07, which the pattern allows.
        assertTrue(cur.getText().toString(), cur.getText().toString().matches("0:0[67]"));
    }

    @Test
    public void aSeekBeforePlayingAndAStreamFailingBeforeItLoadsLeaveNoLoadingOn() throws Exception {
        recordedConference();
        // the stream never gets ready (from the URL or from the cache): it fails before its length is known
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
        CallRecordDetailsActivity details = openDetails(harness.logIn(HOST, PWD));
        CallRecordingActivity recording = openRecording(details);
        // a drag before anything has played seeks nothing
        SeekBar seek = (SeekBar) recording.findViewById(R.id.seekbar);
        // The drag happens before any player exists; the checks that follow only need the screen
        // to go on without a loading dialog left showing.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);

        recording.findViewById(R.id.activity_call_recording_btn_playOrPause).performClick();
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class, nextService()).create();
        player.startCommand(0, 1);
        idle(1000);
        // While the player is preparing, the recording screen's loading dialog must show.
        assertTrue(loading(recording));
        // Firing the error listener by hand ends the preparation: the app shows its playback error
        // toast and must close the loading dialog.
        shadowOf(PlayerService.mediaPlayer).invokeErrorListener(1, 0);
        idle(1000);
        assertEquals("播放出错", ShadowToast.getTextOfLatestToast());
        assertFalse(loading(recording));

        // the same from the details screen's play button
        details.findViewById(R.id.activity_call_record_details_play).performClick();
        player.withIntent(nextService()).startCommand(0, 2);
        idle(1000);
        // The details screen has its own loading dialog, found by its own tag, which must also
        // close after the error.
        assertTrue(loading(details));
        shadowOf(PlayerService.mediaPlayer).invokeErrorListener(1, 0);
        idle(1000);
        assertFalse(loading(details));
    }

    // ---- helpers ----

    /** A one-minute conference c1 of HOST and A, an hour ago, with its recording, on the server. */
    private ConfRecord recordedConference() {
        // The record lasts 60000 ms from an hour ago, matching the one-minute length later given
        // to the shadow player.
        long start = System.currentTimeMillis() - HOUR;
        ConfRecord record = new ConfRecord(HOST, "c1", start, start + 60000).addLog(HOST, start, "a").addLog(A, start, "b");
        // The URL is set before the record is added, so the server's record carries its recording.
        record.recordUrl = harness.server.recordingUrl("c1");
        harness.server.addConfRecord(record);
        return record;
    }

    /** The details' recording bar, tapped: the recording screen. */
    private static CallRecordingActivity openRecording(CallRecordDetailsActivity details) throws Exception {
        // Tapping the recording bar opens CallRecordingActivity; next waits for up to five seconds
        // for it.
        details.findViewById(R.id.activity_call_record_details_callRecording).performClick();
        return (CallRecordingActivity) AppHarness.next(5000);
    }

    /** Whether the screen's loading dialog shows. */
    private static boolean loading(Activity activity) {
        // Each screen's loading fragment is tagged "loading" plus the activity's simple name, for
        // example "loadingCallRecordDetailsActivity", so two screens' dialogs are told apart.
        android.app.DialogFragment f = (android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("loading" + activity.getClass().getSimpleName());
        // A missing fragment or dialog counts as not loading, so calling this before anything
        // loaded returns false.
        return f != null && f.getDialog() != null && f.getDialog().isShowing();
    }

    /**
     * Builds a 60000 ms record: the host connects at the start, and each member rings at +1 s and
     * connects at +2 s; logDesc counts the members plus the host, e.g. two members give 3.
     */
    private void record(String sid, long start, String host, String... members) {
        ConfRecord r = new ConfRecord(host, sid, start, start + 60000).addLog(host, start, "[name]已接通");
        for (String tel : members) r.addLog(tel, start + 1000, "[name]振铃").addLog(tel, start + 2000, "[name]已接通");
        r.logDesc = (members.length + 1) + "人参加会议";
        harness.server.addConfRecord(r);
    }

    /**
     * Expects exactly one row on Home and opens its details through the row's time icon.
     */
    private static CallRecordDetailsActivity openDetails(Activity tabs) throws Exception {
        Fragment home = tabs.getFragmentManager().findFragmentByTag("nav_1");
        assertTrue(AppHarness.waitFor(() -> rows(home).size() == 1, 10000));
        rows(home).get(0).findViewById(R.id.conf_dial_record_adapter_item_icon_time).performClick();
        return (CallRecordDetailsActivity) AppHarness.next(5000);
    }

    private static void rename(Activity details, String name) throws Exception {
        // The group item opens the input dialog tagged update-conf-alias; the text is set and
        // confirmed, and an empty string is passed through as given.
        details.findViewById(R.id.activity_call_record_details_group_item).performClick();
        Dialog input = awaitDialog(details, "update-conf-alias");
        ((EditText) input.findViewById(R.id.custom_input_dialog_input_edit)).setText(name);
        input.findViewById(R.id.custom_input_dialog_sure_btn).performClick();
        AppHarness.waitFor(() -> true, 0);
    }

    private JsonObject serverGroup() throws Exception {
        // Returns the server's first group, or null when there is none; both name checks rely on
        // the test having made at most one group.
        JsonElement groups = AppHarness.call(r -> GroupApi.getGroups("", "", r));
        JsonArray list = groups.getAsJsonObject().getAsJsonArray("groups");
        return list.size() == 0 ? null : list.get(0).getAsJsonObject();
    }

    private String serverGroupName() throws Exception {
        JsonObject group = serverGroup();
        return group == null ? null : group.get("name").getAsString();
    }

    /** The next intent the screens sent to PlayerService (the other services' are passed over). */
    private Intent nextService() {
        // Intents for other services are taken off the queue and dropped; if the queue runs out
        // before PlayerService's intent, the test fails.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(PlayerService.class.getName())) return intent;
        }
        throw new AssertionError("PlayerService not started");
    }

    /**
     * Counts every broadcast with the player's secondary progress action sent so far in the test.
     */
    private int cacheReports() {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if ("com.eltario.action.music.secondary_progress".equals(sent.getAction())) count++;
        return count;
    }

    /**
     * Advances the main looper's clock by ms, so delayed posts inside that window run, then calls
     * waitFor with an always-true predicate and no timeout.
     */
    private static void idle(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppHarness.waitFor(() -> true, 0);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads in 8 KB chunks until read returns 0 or -1 and returns all bytes read.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Polls for up to ten seconds for a showing dialog fragment with the tag, then fetches the
     * fragment again outside the lambda to return its dialog.
     */
    static Dialog awaitDialog(Activity activity, String tag) throws Exception {
        assertTrue("no dialog " + tag, AppHarness.waitFor(() -> {
            android.app.DialogFragment f = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        }, 10000));
        return ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The record rows the Home list shows, bound as the list binds them. */
    @SuppressWarnings("unchecked")
    static List<View> rows(Fragment home) {
        // Creates and binds a fresh holder for each adapter position instead of reading laid-out
        // children, so rows exist without a layout pass; items without the names view are skipped,
        // so only record rows are returned.
        RecyclerView list = (RecyclerView) home.getView().findViewById(R.id.lrecyclerview);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (holder.itemView.findViewById(R.id.conf_dial_record_adapter_item_names) != null) rows.add(holder.itemView);
        }
        return rows;
    }

    /**
     * Assumes the view with this id is a TextView and returns its text as a string.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

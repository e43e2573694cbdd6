/*
 * Robolectric tests that drive a conference from start to end. Each test logs in through the
 * harness, then picks seeded contacts from the Home tab's "+" into the preparation screen, dials,
 * and checks how the harness server's balance decides the outcome. Later tests run the conference
 * screen itself, or drop and rebuild it to check that it rejoins. Started activities and services
 * are read from the application shadow's queues, so helpers drain those queues before an action
 * and then await what that action started. setUp clears the SDK session. end() leaves each
 * conference and waits for the socket to close, because the next conference expects a disconnected
 * SDK.
 */
package com.eltario.teamcall.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.android.utils.contact.ContactWriter;
import com.eltario.teamcall.AppHarness;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.user.kernel.BalanceService;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.activity.ConfKernelActivity;
import com.eltario.teamcall.ui.activity.ConfPrepareActivity;
import com.eltario.teamcall.ui.activity.SelectContactActivity;
import com.eltario.teamcall.ui.activity.TabNavActivity;
import com.eltario.teamcall.ui.adapter.ConfKernelAdapter.ConfMemberWrapper;
import com.eltario.teamcall.ui.dialog.ConfWaitingDialog;
import com.eltario.teamcall.ui.dialogs.HomeFragment;
import com.zenririo.tcsdk.voc.conf.state.MediaState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.eltario.teamcall.ui.RecordJobsTest.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15-17: prepare a call, run a live conference, rejoin a running one. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceJobsTest {
    /**
     * HOST and PWD are the account each test logs in with. A, B and C become the contacts Alice,
     * Bob and Carol in setUp, and every lookup in the grids below matches on these numbers.
     */
    private static final String HOST = "13800000001";
    private static final String PWD = "secret123";
    private static final String A = "13900000002";
    private static final String B = "13900000003";
    private static final String C = "13900000004";

    @Rule
    public final AppHarness harness = new AppHarness();

    @Before
    public void setUp() throws Exception {
        // a new process: the SDK's in-memory session of an earlier test's server is gone
        com.zenririo.tcsdk.voc.conf.net.UserSession.clear();
        // The contacts are written before each test, so the picker and the grids can show names
        // for these numbers.
        ContactWriter.addContact(RuntimeEnvironment.getApplication(), "Alice", Arrays.asList(A));
        ContactWriter.addContact(RuntimeEnvironment.getApplication(), "Bob", Arrays.asList(B));
        ContactWriter.addContact(RuntimeEnvironment.getApplication(), "Carol", Arrays.asList(C));
    }

    @Test
    public void prepareACallGatedByTheServer() throws Exception {
        // logIn returns the tabs activity. The prepare helper reaches the Home fragment through
        // it.
        Activity tabs = harness.logIn(HOST, PWD);
        ConfPrepareActivity prepare = prepare(tabs, A, B);
        // The preparation grid holds ContactEntity items, including the add and delete tiles,
        // which is why names() can cast every item.
        GridView grid = (GridView) prepare.findViewById(R.id.activity_multiplayer_grid_view);
        // self first, the members, then the add tile (slots left of 16) and the delete tile
        assertEquals(Arrays.asList("", "Alice", "Bob", "13", ""), names(grid));
        // the tip shows until it is closed, then no longer
        assertEquals(View.VISIBLE, prepare.findViewById(R.id.activity_multiplayer_bottom_nav__tip).getVisibility());
        // The tip's closed state outlives this screen: the next preparation screen, built after
        // the credit, shows the tip GONE.
        prepare.onClickCloseTip(null);

        // In the five-item list, position 4 is the delete tile and position 2 is Bob. After Bob is
        // removed, the add tile counts 14 free slots: 16 minus self and Alice. Before the removal
        // it counted 13: 16 minus self, Alice and Bob.
        grid.performItemClick(null, 4, 4);
        grid.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("", "Alice", "14", ""), names(grid));
        // Position 3 is now the delete tile. Tapping it again comes before the tap on position 2,
        // which now reaches the add tile and opens the picker.
        grid.performItemClick(null, 3, 3);

        grid.performItemClick(null, 2, 2);
        // Robolectric only records the picker as started for a result. The test launches the
        // picker from that intent and hands its result back to the preparation screen itself.
        Intent pickerIntent = shadowOf(prepare).getNextStartedActivityForResult().intent;
        SelectContactActivity picker = AppHarness.launch(SelectContactActivity.class, pickerIntent);
        pick(picker, B);
        picker.onClickDone(null);
        shadowOf(prepare).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(Arrays.asList("", "Alice", "Bob", "13", ""), names(grid));

        // Earlier starts are drained, so the next started activity read is the SMS intent.
        drainStarted();
        prepare.smsNotify(null);
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The SMS recipients are the member numbers joined by ';' in grid order, without the host.
        assertEquals("smsto:" + A + ";" + B, sms.getDataString());

        // balance 0: the server refuses, its note shows and no call is placed
        prepare.onDial(null);
        Dialog refusal = awaitDialog(prepare, "ios_style_dialog");
        assertTrue(texts(refusal).contains("余额不足，请充值后再拨打"));
        // Null here means nothing was started, so no conference screen opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        refusal.findViewById(R.id.ios_style_dialog_known_layout_btn).performClick();
        // Acknowledging the refusal closes the preparation screen, so a new one is prepared after
        // the credit.
        assertTrue(prepare.isFinishing());

        // A credit of 20 passes without a note. A credit of 3 in the next test draws the
        // low-balance note instead.
        harness.server.credit(HOST, 20);
        prepare = prepare(tabs, A, B);
        assertEquals(View.GONE, prepare.findViewById(R.id.activity_multiplayer_bottom_nav__tip).getVisibility());
        prepare.onDial(null);
        Intent started = awaitStarted();
        assertEquals(ConfKernelActivity.class.getName(), started.getComponent().getClassName());
        List<String> tels = new ArrayList<>();
        // The conference screen receives the members as parcelable ContactEntity items under
        // "conf_members_extra", in picking order and without the host.
        for (ContactEntity c : started.<ContactEntity>getParcelableArrayListExtra("conf_members_extra")) tels.add(c.tel);
        assertEquals(Arrays.asList(A, B), tels);
        assertTrue(prepare.isFinishing());
    }

    @Test
    public void memberLimitsAndALowBalanceNote() throws Exception {
        Activity tabs = harness.logIn(HOST, PWD);
        ConfPrepareActivity prepare = prepare(tabs, A);
        GridView grid = (GridView) prepare.findViewById(R.id.activity_multiplayer_grid_view);
        // With A only, the grid is self, Alice, add, delete. Tapping delete (position 3) and then
        // Alice (position 1) leaves no member, so dialing draws the minimum-members note.
        grid.performItemClick(null, 3, 3);
        grid.performItemClick(null, 1, 1);
        prepare.onDial(null);
        assertTrue(texts(awaitDialog(prepare, "ios_style_dialog")).contains("当前多人通话至少需要2"));

        ArrayList<ContactEntity> many = new ArrayList<>();
        // Sixteen members with numbers 13700001000 to 13700001015 arrive through the raw_data and
        // which extras, as they would from group details, so the picker is skipped. With self that
        // makes 17, since the slot count above includes self.
        for (int i = 0; i < 16; i++) many.add(new ContactEntity("m" + i, "1370000" + (1000 + i)));
        Intent intent = new Intent().putParcelableArrayListExtra("raw_data", many).putExtra("which", "GroupDetailsActivity");
        ConfPrepareActivity full = AppHarness.launch(ConfPrepareActivity.class, intent);
        full.onDial(null);
        assertTrue(texts(awaitDialog(full, "ios_style_dialog")).contains("当前多人通话至多支持16"));

        // a low balance lets the call through after the server's note
        harness.server.credit(HOST, 3);
        drainStarted();
        prepare = prepare(tabs, A);
        prepare.onDial(null);
        Dialog note = awaitDialog(prepare, "allowcall-noteshow");
        assertTrue(texts(note).contains("余额较低，请及时充值"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // the note dismissed leaves no permission behind: once the balance is 0, the server refuses
        note.findViewById(R.id.custom_alert_dialog_negative_btn).performClick();
        // Crediting -3 takes the balance from 3 back to 0.
        harness.server.credit(HOST, -3);
        prepare.onDial(null);
        Dialog refusal = awaitDialog(prepare, "ios_style_dialog");
        assertTrue(texts(refusal).contains("余额不足，请充值后再拨打"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        refusal.findViewById(R.id.ios_style_dialog_known_layout_btn).performClick();

        // With the balance at 3 again, the note's positive button continues the dial and starts
        // the conference screen.
        harness.server.credit(HOST, 3);
        prepare = prepare(tabs, A);
        prepare.onDial(null);
        note = awaitDialog(prepare, "allowcall-noteshow");
        note.findViewById(R.id.custom_alert_dialog_position_btn).performClick();
        assertEquals(ConfKernelActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void runALiveConference() throws Exception {
        Activity tabs = harness.logIn(HOST, PWD);
        harness.server.credit(HOST, 20);
        ConfPrepareActivity prepare = prepare(tabs, A, B);
        prepare.onDial(null);
        // This waits up to 10 s for the conference screen the dial started.
        ConfKernelActivity conf = (ConfKernelActivity) AppHarness.next(10000);
        GridView grid = (GridView) conf.findViewById(R.id.activity_conf_grid_view);
        TextView title = (TextView) conf.findViewById(R.id.activity_conf_nav_top_center_titlr);

        // Call status 3 is the value this file waits on after every dial, redial and add. state()
        // returns -1 for a number not in the grid, so the wait keeps polling instead of failing.
        assertTrue(AppHarness.waitFor(() -> state(grid, A) == 3 && state(grid, B) == 3, 10000));
        boolean waited = false;
        // The waiting dialog may already be gone, so every dialog ever shown is scanned rather
        // than only the latest.
        for (Dialog d : ShadowDialog.getShownDialogs()) waited |= d instanceof ConfWaitingDialog;
        assertTrue(waited);
        // The title's three of three counts the host plus A and B.
        assertTrue(AppHarness.waitFor(() -> title.getText().toString().equals("通话进行中(3/3)"), 10000));
        TextView time = (TextView) conf.findViewById(R.id.activity_conf_log_bar_dial_time);
        // The pattern accepts 00:01 to 00:09, so the timer has ticked at least once.
        assertTrue(AppHarness.waitFor(() -> time.getText().toString().matches("00:0[1-9]"), 10000));
        TextView log1 = (TextView) conf.findViewById(R.id.activity_conf_log_bar_log_txt1);
        // The first log line names a participant (Alice, Bob or the host's number) followed by a
        // ringing or connected event.
        assertTrue(AppHarness.waitFor(() -> log1.getText().toString().matches(".*(Alice|Bob|13800000001)(振铃|已接通)"), 10000));

        // After mute the member's audio state reaches 3; after speak it returns to 2.
        tapMember(grid, A, "静音");
        assertTrue(AppHarness.waitFor(() -> member(grid, A).getAudioState() == 3, 10000));
        tapMember(grid, A, "发言");
        assertTrue(AppHarness.waitFor(() -> member(grid, A).getAudioState() == 2, 10000));

        // After hangup the member's status drops to 1, and redial brings it back to 3.
        tapMember(grid, A, "挂断");
        assertTrue(AppHarness.waitFor(() -> state(grid, A) == 1, 10000));
        tapMember(grid, A, "重新呼叫");
        assertTrue(AppHarness.waitFor(() -> state(grid, A) == 3, 10000));

        // Removing a member takes its tile out of the grid, so member() returns null.
        tapMember(grid, B, "从通话中移除");
        assertTrue(AppHarness.waitFor(() -> member(grid, B) == null, 10000));

        // Tapping the first grid item starts the picker for a result, which the test runs by hand
        // as it did on the preparation screen.
        grid.performItemClick(null, 0, 0);
        Intent pickerIntent = shadowOf(conf).getNextStartedActivityForResult().intent;
        SelectContactActivity picker = AppHarness.launch(SelectContactActivity.class, pickerIntent);
        pick(picker, C);
        picker.onClickDone(null);
        shadowOf(conf).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(AppHarness.waitFor(() -> member(grid, C) != null && state(grid, C) == 3, 10000));

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        end(conf);

        Intent balance = null;
        // This polls every 50 ms for up to 10 s. Services other than BalanceService are taken off
        // the queue and skipped.
        for (long end = System.currentTimeMillis() + 10000; balance == null && System.currentTimeMillis() < end; ) {
            AppHarness.waitFor(() -> true, 50);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(BalanceService.class.getName())) balance = next;
        }
        assertNotNull(balance);
        // Robolectric does not run a started service, so the test creates it from the recorded
        // intent and delivers one start command.
        Robolectric.buildService(BalanceService.class, balance).create().startCommand(0, 1);
        // the balance's two fields are read under one hidden key, so only "not 0 any more" is sure
        assertTrue(AppHarness.waitFor(() -> UserPreferences.getBalance(HOST) > 0f, 10000));

        // the conference ends as a record on the Home tab (reloaded 5 s after the clear)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        HomeFragment home = (HomeFragment) tabs.getFragmentManager().findFragmentByTag("nav_1");
        assertTrue(AppHarness.waitFor(() -> RecordJobsTest.rows(home).size() == 1, 10000));
        // The record counts four people: the host, A, B and C. B counts although B was removed
        // before the end.
        assertEquals("4人通话", RecordJobsTest.text(RecordJobsTest.rows(home).get(0), R.id.conf_dial_record_adapter_item_count));
    }

    @Test
    public void aSecondCallWhileOneRunsShowsTheServersRefusalAndCloses() throws Exception {
        Activity tabs = harness.logIn(HOST, PWD);
        harness.server.credit(HOST, 20);
        // callAndAwaitAnswer first lets the tabs' own search finish, so the first call is not
        // rejoined by it.
        ConfKernelActivity first = callAndAwaitAnswer(tabs, A);

        prepare(tabs, B).onDial(null);
        // The second conference screen's dial is refused by the server. The refusal dialog is
        // tagged "call-defeat" and carries the conference-running text.
        ConfKernelActivity second = (ConfKernelActivity) AppHarness.next(10000);
        Dialog refusal = awaitDialog(second, "call-defeat");
        assertTrue(texts(refusal).contains("会议进行中"));
        refusal.findViewById(R.id.ios_style_dialog_known_layout_btn).performClick();
        assertTrue(second.isFinishing());
        // The first conference still runs and is ended here so the SDK disconnects for the next
        // test.
        end(first);
    }

    @Test
    public void openingTheTabsRejoinsARunningConference() throws Exception {
        Activity tabs = harness.logIn(HOST, PWD);
        harness.server.credit(HOST, 20);
        // The controller is returned instead of the activity, so the test can take the screen
        // through its lifecycle.
        ActivityController<ConfKernelActivity> first = answered(tabs);
        // the system drops the conference screen; the conference goes on; the user opens the tabs
        first.pause().stop().destroy();
        AppHarness.launch(TabNavActivity.class, null);
        // One second of idle lets the search the new tabs post at start run and start the rejoin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent rejoin = awaitStarted();
        assertEquals(ConfKernelActivity.class.getName(), rejoin.getComponent().getClassName());
        // The default of true means a missing extra fails this check. False marks a rejoin, not a
        // new conference.
        assertFalse(rejoin.getBooleanExtra("isCreatedNewConf", true));
        ConfKernelActivity conf = AppHarness.launch(ConfKernelActivity.class, rejoin);
        GridView grid = (GridView) conf.findViewById(R.id.activity_conf_grid_view);
        TextView title = (TextView) conf.findViewById(R.id.activity_conf_nav_top_center_titlr);
        assertTrue(AppHarness.waitFor(() -> state(grid, A) == 3 && title.getText().toString().equals("通话进行中(2/2)"), 10000));
        // The rejoined screen shows the contact's name for A, not only the number.
        assertEquals("Alice", member(grid, A).getContact().name);
        end(conf);
    }

    @Test
    public void recreatedDuringItsCallTheScreenRejoinsAndCallsNoOneAgain() throws Exception {
        Activity tabs = harness.logIn(HOST, PWD);
        harness.server.credit(HOST, 20);
        ActivityController<ConfKernelActivity> conf = answered(tabs);
        // e.g. a rotation: the conference goes on, and the server refuses nothing, as no call is sent
        conf.recreate();
        // waitFor returning false after 2 s is the expected outcome: no refusal dialog appears
        // after recreate.
        assertFalse(AppHarness.waitFor(() -> conf.get().getFragmentManager().findFragmentByTag("call-defeat") != null, 2000));
        GridView grid = (GridView) conf.get().findViewById(R.id.activity_conf_grid_view);
        TextView title = (TextView) conf.get().findViewById(R.id.activity_conf_nav_top_center_titlr);
        assertTrue(AppHarness.waitFor(() -> state(grid, A) == 3 && title.getText().toString().equals("通话进行中(2/2)"), 10000));
        end(conf.get());
        // The controller is taken to destroy after end() so the recreated activity does not
        // linger.
        conf.pause().stop().destroy();
    }

    @Test
    public void tabsStoppedAndStartedAgainWhileTheirSearchWaitsRejoinOnce() throws Exception {
        Activity tabs = harness.logIn(HOST, PWD);
        // The looper idles so the search the tabs posted can run, then the test waits until its
        // mark clears, before any conference exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // these tabs' search: no conference
        assertTrue(AppHarness.waitFor(() -> !UserPreferences.isConfSearchMark(), 10000));
        harness.server.credit(HOST, 20);
        ActivityController<ConfKernelActivity> first = answered(tabs);
        first.pause().stop().destroy();
        // A second tabs screen is started and stopped twice while its search is pending. The
        // checks below expect a single rejoin from all of it.
        ActivityController<TabNavActivity> again = Robolectric.buildActivity(TabNavActivity.class).setup();
        again.pause().stop().restart().resume();
        again.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent rejoin = awaitStarted();
        assertEquals(ConfKernelActivity.class.getName(), rejoin.getComponent().getClassName());
        // The result of this wait is ignored. It gives a second start up to 4 s to appear, and the
        // assertion that follows expects none.
        AppHarness.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 4000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // one search, one rejoin
        again.pause().stop().destroy();
        ConfKernelActivity conf = AppHarness.launch(ConfKernelActivity.class, rejoin);
        GridView grid = (GridView) conf.findViewById(R.id.activity_conf_grid_view);
        assertTrue(AppHarness.waitFor(() -> state(grid, A) == 3, 10000));
        end(conf);
    }

    // ---- helpers ----

    /** "离开会议", confirmed: the screen closes and the server's clear notice arrives. */
    static void end(ConfKernelActivity conf) throws Exception {
        // onHangup opens a confirmation tagged ConfFinishTipFragment. Its finish button closes the
        // screen.
        conf.onHangup(null);
        Dialog confirm = awaitDialog(conf, "ConfFinishTipFragment");
        confirm.findViewById(R.id.conf_finish_tip_dialog_finish_btn).performClick();
        assertTrue(conf.isFinishing());
        assertTrue(AppHarness.waitFor(() -> {
            // Every broadcast sent so far is scanned for the clear action. The wait ends as soon
            // as one is found.
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if ("action.tc.conf.clear".equals(i.getAction())) return true;
            return false;
        }, 10000));
        // the SDK lets go of the socket, as the next conference expects
        assertTrue(AppHarness.waitFor(() -> !MediaState.getInstance().isConnected(), 10000));
    }

    /** Prepares a call to one member, dials it and waits on the conference screen until they answer. */
    /** Dials A from the tabs; the conference screen, built here so that a test can drive its life, once A answers. */
    private static ActivityController<ConfKernelActivity> answered(Activity tabs) throws Exception {
        // The conference screen is built with buildActivity and setup from the started intent
        // instead of AppHarness, so the caller holds its controller.
        prepare(tabs, A).onDial(null);
        ActivityController<ConfKernelActivity> conf = Robolectric.buildActivity(ConfKernelActivity.class, awaitStarted()).setup();
        GridView grid = (GridView) conf.get().findViewById(R.id.activity_conf_grid_view);
        assertTrue(AppHarness.waitFor(() -> state(grid, A) == 3, 10000));
        return conf;
    }

    /**
     * Unlike answered(), this returns the activity alone and takes any number.
     */
    static ConfKernelActivity callAndAwaitAnswer(Activity tabs, String tel) throws Exception {
        // the tabs' own search, posted at their start, ends first: one that ends late would find
        // this call and rejoin it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppHarness.waitFor(() -> !UserPreferences.isConfSearchMark(), 10000));
        prepare(tabs, tel).onDial(null);
        ConfKernelActivity conf = (ConfKernelActivity) AppHarness.next(10000);
        GridView grid = (GridView) conf.findViewById(R.id.activity_conf_grid_view);
        assertTrue(AppHarness.waitFor(() -> state(grid, tel) == 3, 10000));
        return conf;
    }

    /** Home "+" → picker → the tels ticked → done → ConfPrepareActivity. */
    private static ConfPrepareActivity prepare(Activity tabs, String... tels) throws Exception {
        // Draining first makes the next started activity the picker. awaitContacts makes sure the
        // cache already lists these numbers, because the picker shows what the cache holds when it
        // opens.
        drainStarted();
        ContactJobsTest.awaitContacts(tels);
        HomeFragment home = (HomeFragment) tabs.getFragmentManager().findFragmentByTag("nav_1");
        home.getView().findViewById(R.id.nav_bar_top_right).performClick();
        // The screen started by the "+" is the picker, awaited up to 5 s.
        SelectContactActivity picker = (SelectContactActivity) AppHarness.next(5000);
        pick(picker, tels);
        picker.onClickDone(null);
        return (ConfPrepareActivity) AppHarness.next(5000);
    }

    private static void pick(SelectContactActivity picker, String... tels) throws Exception {
        ListView list = (ListView) picker.findViewById(R.id.multi_activity_select_contacts_list);
        // The picker's first rows are not contacts (hence the instanceof check below), so more
        // than two items means at least one contact row has loaded.
        assertTrue(AppHarness.waitFor(() -> list.getAdapter().getCount() > 2, 5000));
        for (String tel : tels) {
            boolean found = false;
            for (int i = 0; i < list.getAdapter().getCount() && !found; i++) {
                Object item = list.getAdapter().getItem(i);
                // Each number is matched against ContactEntity items only. A fresh row view is
                // built for the match and its content frame is clicked, which is where the click
                // listener sits. A number with no row fails with its value in the message.
                if (item instanceof ContactEntity && tel.equals(((ContactEntity) item).tel)) {
                    list.getAdapter().getView(i, null, list)
                            .findViewById(R.id.select_contact_adapter_item_content_frame).performClick();
                    found = true;
                }
            }
            assertTrue("no contact " + tel, found);
        }
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        // Tile names come through as they are: "" for the self and delete tiles, and the free-slot
        // count for the add tile.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((ContactEntity) grid.getAdapter().getItem(i)).name);
        return names;
    }

    private static ConfMemberWrapper member(GridView grid, String tel) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The first wrapper whose contact has this number is returned, or null once the grid
            // has no match.
            ConfMemberWrapper w = (ConfMemberWrapper) grid.getAdapter().getItem(i);
            if (tel.equals(w.getContact().tel)) return w;
        }
        return null;
    }

    private static int state(GridView grid, String tel) {
        ConfMemberWrapper w = member(grid, tel);
        // Absent members map to -1, so waits can compare without null checks.
        return w == null ? -1 : w.getCallStatus();
    }

    /** Taps a member tile, then the option with that label in the sheet it opens. */
    private static void tapMember(GridView grid, String tel, String option) throws Exception {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The wrapper found by number is compared by identity to find its position, and that
            // tile is clicked.
            if (grid.getAdapter().getItem(i) == member(grid, tel)) grid.performItemClick(null, i, i);
        }
        // The zero-length wait lets the main thread run the queued work that shows the option
        // sheet.
        AppHarness.waitFor(() -> true, 0);
        // The latest dialog is taken to be the sheet the tap opened. Its views are searched for
        // the option label.
        View found = AppHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option);
        assertNotNull("no option " + option, found);
        found.performClick();
    }

    private static String texts(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // Each TextView's text is followed by '|', so one contains() check covers every label in
        // the dialog.
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
    }

    static void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    private static Intent awaitStarted() throws Exception {
        // getNextStartedActivity removes the intent it returns, so the intent is kept in a
        // one-slot array the lambda can write to.
        final Intent[] started = new Intent[1];
        assertTrue(AppHarness.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
        return started[0];
    }
}

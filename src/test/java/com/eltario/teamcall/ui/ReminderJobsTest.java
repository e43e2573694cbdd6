/*
 * Robolectric tests for conference reminders: creating, showing, editing, sending by SMS, dialing
 * and deleting one through ConfPreAlarmActivity and the outline screens, the checks on members and
 * time, and the alarm, notification and boot paths of AlarmService. Reminders are kept in
 * ConfPreAlarmDb and mirrored in PreAlarmCache, and seed writes to both as the app does. Services
 * the app starts are not run on their own: runServices drains the started-service queue, builds
 * AlarmService (bound to an AssistService) and WakeJobService at most once per test, keeps their
 * controllers in services and delivers each start intent. The dialog helpers idle the main looper
 * before and after acting, so fragments are attached before lookup and a click's work is done
 * before the next check.
 */
package com.eltario.teamcall.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.AppHarness;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.db.ConfPreAlarmDb;
import com.eltario.teamcall.bussiness.db.meta.ConfPreAlarmEntity;
import com.eltario.teamcall.ui.activity.BootActivity;
import com.eltario.teamcall.ui.activity.ConfExpiredAlarmOutlineActivity;
import com.eltario.teamcall.ui.activity.ConfPreAlarmActivity;
import com.eltario.teamcall.ui.activity.ConfPreAlarmOutlineActivity;
import com.eltario.teamcall.ui.activity.ConfPrepareActivity;
import com.eltario.teamcall.ui.activity.TabNavActivity;
import com.eltario.teamcall.ui.cache.PreAlarmCache;
import com.eltario.teamcall.ui.receiver.WakeAlarmReceiver;
import com.eltario.teamcall.ui.service.AlarmService;
import com.eltario.teamcall.ui.service.AssistService;
import com.eltario.teamcall.ui.service.WakeJobService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 21-22: conference reminders and the reminder firing. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {
    /**
     * The user who logs in and owns every reminder these tests store or query.
     */
    private static final String TEL = "13800000001";
    @Rule
    public final AppHarness harness = new AppHarness();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Service controllers keyed by class name; each service is built once per test, so later start
     * intents reach the same instance and its alarms.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * One reminder is followed from creation to deletion, checking the database, the cache, the
     * started AlarmService intents and the shadow AlarmManager at each step.
     */
    @Test
    public void aReminderIsCreatedShownEditedInvitedDialedAndDeletedAndExpiredOnesAreCleared() throws Exception {
        Activity tabs = harness.logIn(TEL, "abcd1234");
        View home = tabs.getFragmentManager().findFragmentByTag("nav_1").getView();
        // With no reminder yet, the banner's text is what opens the creation screen.
        home.findViewById(R.id.tab_nav1_preconf_banner_non_txt).performClick();
        Activity create = AppHarness.next(5000);
        assertTrue(create instanceof ConfPreAlarmActivity);

        create.findViewById(R.id.activity_conf_pre_creation_theme_txt).performClick();
        input(create, "theme_txt_edit", "周会");
        // Tomorrow at 10:30:00.000; seconds and milliseconds are cleared so the stored preTime can
        // be compared for equality.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        pickDateTime(create, at);
        pickMembers(create);
        RecyclerView grid = create.findViewById(R.id.conf_pre_alarm_creation_recycler);
        // With two members picked, the adapter reports five items, and a layout pass must give
        // each of them a view.
        assertEquals(5, grid.getAdapter().getItemCount());
        layout(grid);
        assertEquals(5, grid.getChildCount());

        // Saving from the top-right button stores one reminder, puts it in the cache and starts
        // AlarmService with its time, id and isFromUser true.
        create.findViewById(R.id.activity_conf_pre_alarm_nav_top_right).performClick();
        ConfPreAlarmEntity[] stored = ConfPreAlarmDb.queryConfPreAlarms(TEL);
        assertEquals(1, stored.length);
        int key = stored[0].key;
        assertEquals("周会", stored[0].theme);
        assertEquals(at.getTimeInMillis(), stored[0].preTime);
        // The picked numbers are stored comma-joined in pick order.
        assertEquals("13800000002,13800000003", stored[0].tels);
        assertEquals(key, PreAlarmCache.get(key).key);
        // runServices delivers the save's start to AlarmService, which must leave exactly one
        // scheduled alarm.
        Intent alarm = runServices().get(0);
        assertEquals(at.getTimeInMillis(), alarm.getLongExtra("confPreTime", 0));
        assertEquals(key, alarm.getIntExtra("confPreId", -1));
        assertTrue(alarm.getBooleanExtra("isFromUser", false));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Confirming the hint dialog closes the creation screen.
        confirm(create, "confPreHint");
        assertTrue(create.isFinishing());

        // Back on the tabs, Home shows the nearest reminder; a tap opens it.
        tabs = AppHarness.launch(TabNavActivity.class, null);
        runServices();
        home = tabs.getFragmentManager().findFragmentByTag("nav_1").getView();
        assertEquals("周会", ((TextView) home.findViewById(R.id.tab_nav1_preconf_banner_alarm_latest_left_theme)).getText());
        home.findViewById(R.id.tab_nav1_preconf_banner_alarm_latest).performClick();
        Activity view = AppHarness.next(5000);
        assertTrue(AppHarness.screen(view), AppHarness.screen(view).contains("[预约详情] [周会]"));

        // Dialing a day early asks first, then opens the prepare screen with the two members.
        AppHarness.click(view, "发起通话");
        confirm(view, "prompt_pre_dial");
        Intent prepare = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConfPrepareActivity.class.getName(), prepare.getComponent().getClassName());
        assertEquals(key, prepare.getIntExtra("conf_pre_dial_alarmKey", -1));
        assertEquals(2, prepare.getParcelableArrayListExtra("raw_data").size());

        view.findViewById(R.id.activity_conf_pre_alarm_nav_top_right).performClick();
        // option finds the entry by its text in the latest dialog, here the group SMS entry, whose
        // intent must address both members and mention the theme.
        option("群发短信");
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000002;13800000003", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("周会"));

        view.findViewById(R.id.activity_conf_pre_alarm_nav_top_right).performClick();
        // Editing keeps the same key and restarts AlarmService with the new theme; the alarm is
        // replaced, not added, so one stays scheduled.
        option("编辑预约");
        view.findViewById(R.id.activity_conf_pre_creation_theme_txt).performClick();
        input(view, "theme_txt_edit", "月会");
        view.findViewById(R.id.activity_conf_pre_alarm_nav_top_right).performClick();
        stored = ConfPreAlarmDb.queryConfPreAlarms(TEL);
        assertEquals(1, stored.length);
        assertEquals(key, stored[0].key);
        assertEquals("月会", stored[0].theme);
        assertEquals("月会", runServices().get(0).getStringExtra("confPreTheme"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        confirm(view, "confPreHint");

        // From the reminder list: open it and delete it; its alarm is cancelled.
        home.findViewById(R.id.tab_nav1_preconf_banner_alarm_left).performClick();
        Activity outline = AppHarness.next(5000);
        assertTrue(outline instanceof ConfPreAlarmOutlineActivity);
        RecyclerView list = outline.findViewById(R.id.conf_pre_outline_recycler);
        row(list, 0).findViewById(R.id.conf_dial_record_adapter_item_icon_info).performClick();
        view = AppHarness.next(5000);
        view.findViewById(R.id.activity_conf_pre_alarm_nav_top_right).performClick();
        option("删除预约");
        confirm(view, "delete_alarm_dialog");
        assertEquals(0, ConfPreAlarmDb.queryConfPreAlarms(TEL).length);
        assertEquals(key, runServices().get(0).getIntExtra("deleteId", -1));
        assertEquals(0, alarms.getScheduledAlarms().size());

        // A reminder whose time has passed is no longer upcoming; the expired list clears it.
        seed("旧会", System.currentTimeMillis() - 3600000L);
        outline = AppHarness.launch(ConfPreAlarmOutlineActivity.class, null);
        assertEquals(View.VISIBLE, outline.findViewById(R.id.conf_pre_outline_empty).getVisibility());
        outline.findViewById(R.id.conf_pre_outline_expired_alarm).performClick();
        Activity expired = AppHarness.next(5000);
        assertTrue(expired instanceof ConfExpiredAlarmOutlineActivity);
        list = expired.findViewById(R.id.conf_pre_outline_recycler);
        assertTrue(((TextView) row(list, 0).findViewById(R.id.conf_dial_record_adapter_item_names)).getText().toString().contains("旧会"));
        AppHarness.click(expired, "清空");
        confirm(expired, "clean_expired_outline");
        assertEquals(View.VISIBLE, expired.findViewById(R.id.conf_pre_outline_empty).getVisibility());
        assertTrue(AppHarness.waitFor(() -> ConfPreAlarmDb.queryConfPreAlarms(TEL).length == 0, 5000));
    }

    @Test
    public void aReminderNeedsMembersAndMoreThanThirtySecondsDialsAtOnceWhenNearAndStaysCalledAfterAReload() throws Exception {
        harness.logIn(TEL, "abcd1234");
        Activity create = AppHarness.launch(ConfPreAlarmActivity.class, new Intent().putExtra("isCreateAlarm", 1));
        AppHarness.click(create, "完成");
        assertEquals("未添加成员", ShadowToast.getTextOfLatestToast());
        pickMembers(create);
        // The screen opens 3 s ahead of now, under the 30 s minimum.
        AppHarness.click(create, "完成");
        assertEquals("预约时间间隔太短，请重新设置", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ConfPreAlarmDb.queryConfPreAlarms(TEL).length);

        // Ten minutes ahead is within the 20 minutes in which dialing needs no confirmation.
        ConfPreAlarmEntity near = seed("近会", System.currentTimeMillis() + 600000L);
        Intent open = new Intent().putExtra("isCreateAlarm", 0).putExtra("alarmKey", near.key)
                .putExtra("preAlarmEntity", near).putExtra("which", "x")
                .putParcelableArrayListExtra("raw_data", new ArrayList<>(PreAlarmCache.getContacts(near)));
        Activity view = AppHarness.launch(ConfPreAlarmActivity.class, open);
        AppHarness.click(view, "发起通话");
        assertEquals(ConfPrepareActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Once the conference is called (stored as ConfKernelActivity stores it), the list still says so after a reload.
        near.callState = 1;
        ConfPreAlarmDb.updateConfPreAlarm(near);
        PreAlarmCache.reload();
        RecyclerView list = (RecyclerView) AppHarness.launch(ConfPreAlarmOutlineActivity.class, null).findViewById(R.id.conf_pre_outline_recycler);
        assertEquals("已呼叫", ((TextView) row(list, 0).findViewById(R.id.conf_dial_record_adapter_item_1_icon)).getText());

        // Turned (recreated) while being edited, the screen goes on editing the same reminder.
        ActivityController<ConfPreAlarmActivity> edit = Robolectric.buildActivity(ConfPreAlarmActivity.class, open).setup();
        edit.get().findViewById(R.id.activity_conf_pre_alarm_nav_top_right).performClick();
        option("编辑预约");
        edit.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        edit.get().findViewById(R.id.activity_conf_pre_creation_theme_txt).performClick();
        input(edit.get(), "theme_txt_edit", "改会");
        AppHarness.click(edit.get(), "完成");
        ConfPreAlarmEntity[] stored = ConfPreAlarmDb.queryConfPreAlarms(TEL);
        assertEquals(1, stored.length);
        assertEquals(near.key, stored[0].key);
        assertEquals("改会", stored[0].theme);
        assertEquals(near.tels, stored[0].tels);
        // This activity was built directly through Robolectric, so the test takes it through
        // pause, stop and destroy itself.
        edit.pause().stop().destroy();
    }

    @Test
    public void theAlarmFiresANotificationWhoseTapOpensTheReminderListAndTheKeepAlivePartsRestartTheService() throws Exception {
        harness.logIn(TEL, "abcd1234");
        // With auto-scheduling on, the shadow AlarmManager fires an alarm once the looper's clock
        // passes its trigger time, which is what posts the notification later.
        ShadowAlarmManager.setAutoSchedule(true);
        ConfPreAlarmEntity due = seed("周会", System.currentTimeMillis() + 600000L);
        // Drains the starts made by login and seeding, so the next list holds only what the tabs'
        // launch starts.
        runServices();

        // The app's start sets every upcoming reminder's exact alarm.
        AppHarness.launch(TabNavActivity.class, null);
        List<Intent> started = runServices();
        // A start from the app's launch carries isFromUser false.
        assertFalse(started.get(0).getBooleanExtra("isFromUser", true));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm set = alarms.peekNextScheduledAlarm();
        // The alarm is an elapsed-realtime wake-up set about ten minutes after now: its trigger
        // minus the current elapsed time must be within 5000 ms of 600000.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, set.getType());
        assertTrue(Math.abs(set.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime() - 600000L) < 5000);
        // Bound to AssistService, the alarm service runs in the foreground with its note.
        Service alarmService = services.get(AlarmService.class.getName()).get();
        assertEquals("小会预约提醒中", shadowOf(alarmService).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(services.get(WakeJobService.class.getName()) != null);
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(11));

        // Ten minutes later, with the app's screens gone, the reminder is posted.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Idling ten minutes and five seconds passes the trigger; the reminder's notification is
        // posted under the reminder's key as its id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(5));
        Notification posted = shadowOf(nm).getNotification(due.key);
        assertNotNull(posted);
        assertEquals("我的预约：周会", posted.extras.getString(Notification.EXTRA_TEXT));

        // The tap's saved intent opens BootActivity, which leads to the tabs and then to the
        // reminder list showing this reminder.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(BootActivity.class.getName(), tap.getComponent().getClassName());
        AppHarness.launch(BootActivity.class, tap);
        Activity tabs = AppHarness.next(10000);
        assertTrue(tabs instanceof TabNavActivity);
        Activity list = AppHarness.next(5000);
        assertTrue(list instanceof ConfPreAlarmOutlineActivity);
        assertTrue(AppHarness.screen(list).contains("周会"));

        // After a reboot the boot receiver starts the service to rebuild the alarms.
        runServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, WakeAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent boot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), boot.getComponent().getClassName());
        assertFalse(boot.getBooleanExtra("isFromUser", true));
    }

    @Test
    public void aUserStartCarryingOnlyTheDeleteIdCancelsTheAlarmWithoutSettingItAgain() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        app.startService(new Intent(app, AlarmService.class).putExtra("isFromUser", true).putExtra("confPreId", 7)
                .putExtra("confPreTheme", "周会").putExtra("confPreTime", System.currentTimeMillis() + 600000L));
        runServices();
        assertEquals(1, alarms.getScheduledAlarms().size());
        app.startService(new Intent(app, AlarmService.class).putExtra("isFromUser", true).putExtra("deleteId", 7));
        runServices();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    /** A reminder stored as the app stores it. */
    private ConfPreAlarmEntity seed(String theme, long at) {
        // The id comes from PreAlarmCache.nextId; the row is inserted (which must succeed) and put
        // in the cache, so the screens see it without a reload.
        ConfPreAlarmEntity e = ConfPreAlarmEntity.createEntity(PreAlarmCache.nextId(), "13800000002", at, theme, TEL, 0x1122, false);
        assertTrue(ConfPreAlarmDb.insertConfPreAlarm(e));
        PreAlarmCache.put(e);
        return e;
    }

    /** Runs the services the app started as the system does; returns their start intents. */
    private List<Intent> runServices() {
        // Only AlarmService and WakeJobService starts are run and returned; others are taken off
        // the queue and dropped.
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!name.equals(AlarmService.class.getName()) && !name.equals(WakeJobService.class.getName())) continue;
            intents.add(intent);
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // AssistService is created and its binder registered first, so AlarmService's bind
                // to it is answered.
                if (name.equals(AlarmService.class.getName())) {
                    Service assist = Robolectric.buildService(AssistService.class).create().get();
                    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                            new ComponentName(app, AssistService.class), assist.onBind(null));
                    service = Robolectric.buildService(AlarmService.class, intent).create();
                } else {
                    service = Robolectric.buildService(WakeJobService.class, intent).create();
                }
                services.put(name, service);
            }
            // The startId is the count of intents run so far in this call, so ids rise 1, 2, 3
            // within one drain.
            service.withIntent(intent).startCommand(0, intents.size());
            // Idling after each start lets the service's posted work run; any service that work
            // starts is picked up by the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return intents;
    }

    private void pickMembers(Activity create) {
        // The member item starts a picker for a result; the test answers it with RESULT_OK and a
        // "picked" list of two contacts.
        create.findViewById(R.id.activity_conf_pre_creation_setting_membs_item).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        ArrayList<ContactEntity> picked = new ArrayList<>();
        picked.add(new ContactEntity("张三", "13800000002"));
        picked.add(new ContactEntity("李四", "13800000003"));
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("picked", picked));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickDateTime(Activity create, Calendar at) {
        ((View) create.findViewById(R.id.activity_conf_pre_creation_time_item_date).getParent()).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void input(Activity activity, String tag, String text) {
        // Idling first lets the input dialog fragment attach so it can be found by its tag; idling
        // after lets the confirm's work finish.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((EditText) f.getDialog().findViewById(R.id.custom_input_dialog_input_edit)).setText(text);
        f.getDialog().findViewById(R.id.custom_input_dialog_sure_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the confirming (second) button of a CustomAlertDialogFragment. */
    private static void confirm(Activity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        f.getDialog().findViewById(R.id.custom_alert_dialog_position_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void option(String text) {
        // Finds the view showing this text in the latest dialog's window and clicks it.
        View found = AppHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(RecyclerView list) {
        // Measures and lays the list out at 1080 × 1920 so the RecyclerView creates child views
        // that can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * Counts only children that have the info icon; position-- == 0 compares before it decrements,
     * so position 1 skips the first match and returns the second; null when there are too few
     * rows.
     */
    private static View row(RecyclerView list, int position) {
        layout(list);
        // The list's adapter may put a refresh header before the rows.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.conf_dial_record_adapter_item_icon_info) != null && position-- == 0)
                return list.getChildAt(i);
        return null;
    }
}

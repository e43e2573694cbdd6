/*
 * Round-trips rows through the app's database helpers under Robolectric. Each test inserts
 * conference, group or reminder entities for one user number, reads them back through the matching
 * query and checks the fields. The conference and group tests also check that rows are scoped by
 * user and that update or delete work. setUp prepares the preferences, the database and the app
 * context before any helper is called.
 */
package com.eltario.teamcall.bussiness.db;

import android.app.Application;

import com.eltario.teamcall.bussiness.db.meta.ConfEntity;
import com.eltario.teamcall.bussiness.db.meta.ConfLogEntity;
import com.eltario.teamcall.bussiness.db.meta.ConfPreAlarmEntity;
import com.eltario.teamcall.bussiness.db.meta.GroupEntity;
import com.eltario.teamcall.bussiness.db.meta.GroupMemberEntity;
import com.eltario.teamcall.bussiness.http.AppContextHolder;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbProviderTest {
    private static final String USER = "13800000000";

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        UserPreferences.initPreferences(app);
        DbInitializer.init(app);
        AppContextHolder.setContext(app);
    }

    @Test
    public void conferenceWithDetailsReadsBack() {
        // c1 is the value the detail rows below are linked by and queried with, while sid-1 is the
        // value the delete at the end goes by.
        assertTrue(ConfDao.insertConf(ConfEntity.createEntity("c1", 1000L, 2000L, 1, USER, "00:01",
                "weekly", "", USER, "139,137", 2, "sid-1", "[\"r.mp3\"]")));
        // The two log rows go in out of order: Bob at time 1500 first, then Ann at 1100.
        assertTrue(ConfDetailDb.insertConfDetail(ConfLogEntity.createEntity("2", "137", 1500L, "Bob", "c1", USER, 3, 1)));
        assertTrue(ConfDetailDb.insertConfDetail(ConfLogEntity.createEntity("1", "139", 1100L, "Ann", "c1", USER, 3, 0)));

        ConfEntity[] confs = ConfDao.queryConfs(USER);
        assertEquals(1, confs.length);
        assertEquals(1000L, confs[0].startTime);
        assertEquals(2000L, confs[0].endTime);
        assertEquals("sid-1", confs[0].confSid);
        assertEquals("[\"r.mp3\"]", confs[0].confRecordUrl);

        ConfLogEntity[] details = ConfDetailDb.queryConfDetails(USER, "c1");
        assertEquals(2, details.length);
        // Ann's row (tel 139, time 1100) comes back first, so the query orders rows rather than
        // returning them in insertion order.
        assertEquals("139", details[0].tel);
        assertEquals("Bob", details[1].confLogDesc);
        // Rows are scoped by user: another number sees none of them.
        assertEquals(0, ConfDao.queryConfs("other").length);

        // Deletion is keyed by user and the session id, not by c1.
        assertTrue(ConfDao.deleteConf(USER, "sid-1"));
        assertEquals(0, ConfDao.queryConfs(USER).length);
    }

    @Test
    public void groupWithMembersReadsBack() {
        assertTrue(GroupNavDb.insertGroupNav(GroupEntity.createEntity("g1", "Team", "", USER, "137,139", 2)));
        assertTrue(GroupMemberDb.insertGroupMembers(new GroupMemberEntity[]{
                GroupMemberEntity.createEntity("g1", 1, "137", USER),
                GroupMemberEntity.createEntity("g1", 1, "139", USER),
                GroupMemberEntity.createEntity("g1", 0, "135", USER)}));

        GroupEntity[] groups = GroupNavDb.queryGroupNavs(USER);
        assertEquals(1, groups.length);
        // No key is passed to createEntity, so a positive value shows the insert assigned one; the
        // update below relies on it.
        assertTrue(groups[0].key > 0);
        assertEquals("Team", groups[0].name);
        assertEquals("137,139", groups[0].members);
        assertEquals(2, groups[0].memberCount);
        // Three member rows are inserted and two come back; the one left out is the row whose
        // second value is 0.
        assertEquals(2, GroupMemberDb.queryGroupMembers("g1", USER).length);

        groups[0].name = "Renamed";
        // Updating the object that was read back, key included, changes the stored name.
        assertTrue(GroupNavDb.updateGroupNav(groups[0]));
        assertEquals("Renamed", GroupNavDb.queryGroupNavs(USER)[0].name);

        assertTrue(GroupNavDb.deleteGroupNav(USER, "g1"));
        assertEquals(0, GroupNavDb.queryGroupNavs(USER).length);
    }

    @Test
    public void reminderKeepsItsCallState() {
        ConfPreAlarmEntity alarm = ConfPreAlarmEntity.createEntity(42, "137,139", 5000L, "standup", USER, 1, false);
        // callState is set after createEntity, so the round trip shows that this field is written
        // and read too.
        alarm.callState = 1;
        assertTrue(ConfPreAlarmDb.insertConfPreAlarm(alarm));

        ConfPreAlarmEntity[] alarms = ConfPreAlarmDb.queryConfPreAlarms(USER);
        assertEquals(1, alarms.length);
        assertEquals(42, alarms[0].key);
        assertEquals(5000L, alarms[0].preTime);
        assertEquals("standup", alarms[0].theme);
        assertTrue(alarms[0].isCalling());
    }
}

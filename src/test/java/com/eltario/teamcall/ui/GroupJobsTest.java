/*
 * Robolectric tests that drive the app's group screens against a live server through AppHarness,
 * checking the list, the create and details screens, the local GroupNavDb rows and the static
 * GroupCache after each step. Static helpers seed or read the server's groups directly, restart
 * the app from BootActivity, open the groups tab and wait for its background load, and play a
 * contact picker round trip by hand. Server calls need a logged-in user, so each test calls
 * harness.logIn first. Groups seeded with addOnServer only reach the UI once the app is restarted
 * and the tab reloads.
 */
package com.eltario.teamcall.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.AppHarness;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.db.GroupNavDb;
import com.eltario.teamcall.bussiness.db.meta.GroupEntity;
import com.eltario.teamcall.bussiness.group.service.GroupApi;
import com.eltario.teamcall.ui.activity.BootActivity;
import com.eltario.teamcall.ui.activity.ConfPrepareActivity;
import com.eltario.teamcall.ui.activity.GroupActivity;
import com.eltario.teamcall.ui.activity.GroupCreateActivity;
import com.eltario.teamcall.ui.activity.GroupDetailsActivity;
import com.eltario.teamcall.ui.activity.SelectContactActivity;
import com.eltario.teamcall.ui.activity.TabNavActivity;
import com.eltario.teamcall.ui.base.BaseFragment;
import com.eltario.teamcall.ui.cache.GroupCache;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static com.eltario.teamcall.ui.ContactJobsTest.ME;
import static com.eltario.teamcall.ui.ContactJobsTest.PWD;
import static com.eltario.teamcall.ui.ContactJobsTest.awaitContacts;
import static com.eltario.teamcall.ui.ContactJobsTest.click;
import static com.eltario.teamcall.ui.ContactJobsTest.contact;
import static com.eltario.teamcall.ui.ContactJobsTest.dialog;
import static com.eltario.teamcall.ui.ContactJobsTest.item;
import static com.eltario.teamcall.ui.ContactJobsTest.nextImplicit;
import static com.eltario.teamcall.ui.ContactJobsTest.nextStarted;
import static com.eltario.teamcall.ui.ContactJobsTest.pick;
import static com.eltario.teamcall.ui.ContactJobsTest.settle;
import static com.eltario.teamcall.ui.ContactJobsTest.tels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18-20: the groups tab, create a group, manage a group. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    /**
     * Each test gets a new AppHarness through this rule; the tests reach the app and the server
     * through it and its static helpers.
     */
    @Rule
    public final AppHarness harness = new AppHarness();

    /** The groups the server holds for the logged-in user: id → "name: tels". */
    private static Map<String, String> serverGroups() throws Exception {
        // AppHarness.call hands the request a callback r and returns its reply; the reply is read
        // as an object whose groups array holds entries with groupid, name and telnos.
        JsonElement reply = AppHarness.call(r -> GroupApi.getGroups("", "", r));
        Map<String, String> groups = new HashMap<>();
        for (JsonElement g : reply.getAsJsonObject().getAsJsonArray("groups")) {
            JsonObject o = g.getAsJsonObject();
            List<String> tels = new ArrayList<>();
            for (JsonElement t : o.getAsJsonArray("telnos")) tels.add(t.getAsString());
            // Sorting makes the text independent of server order, e.g. telnos 13900000022 and
            // 13800000001 give "Alpha: [13800000001, 13900000022]".
            java.util.Collections.sort(tels);
            // Keyed by groupid, so two groups with the same name stay separate entries.
            groups.put(o.get("groupid").getAsString(), o.get("name").getAsString() + ": " + tels);
        }
        return groups;
    }

    /**
     * Creates the group on the server without the UI and returns its new groupid, which later
     * lookups in serverGroups and GroupCache.groupsById use.
     */
    private static String addOnServer(String name, String... tels) throws Exception {
        JsonElement reply = AppHarness.call(r -> GroupApi.addGroup(name, tels, r));
        return reply.getAsJsonObject().get("groupid").getAsString();
    }

    /** The app started again, as from the launcher: the tabs it opens. */
    private static Activity restart() throws Exception {
        // A null intent launches as from the launcher; next waits up to 10 seconds for the
        // activity the boot screen starts.
        AppHarness.launch(BootActivity.class, null);
        Activity tabs = AppHarness.next(10000);
        assertNotNull(tabs);
        return tabs;
    }

    /** Opens the groups tab; given the rows it is to show, waits for its background load to show them. */
    private static RecyclerView groupsTab(Activity tabs, String... shown) throws Exception {
        tabs.findViewById(R.id.tab_foot_radiobutton_2).performClick();
        // Lets the click's fragment switch run before the fragment is looked up by its tag
        // "nav_2".
        settle();
        Fragment tab = tabs.getFragmentManager().findFragmentByTag("nav_2");
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.group_content_recyclerview);
        // With no rows given there is no wait, so the tab is only opened; on a 20-second timeout
        // assertEquals reports expected against actual rows.
        if (shown.length > 0 && !AppHarness.waitFor(() -> rows(list).equals(Arrays.asList(shown)), 20000))
            assertEquals(Arrays.asList(shown), rows(list));
        return list;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView name = (TextView) item(list, i).findViewById(R.id.group_nav_adapter_item_name);
            // A row without a name view adds null, so an empty-state row makes the comparison fail
            // rather than throw.
            rows.add(name == null ? null : name.getText().toString());
        }
        return rows;
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = item(list, i);
            TextView name = (TextView) row.findViewById(R.id.group_nav_adapter_item_name);
            // Matches the full text, count included, e.g. "项目组 (3)", and returns the first such
            // row.
            if (name != null && name.getText().toString().equals(text)) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps tile n of a member grid. */
    private static void tile(Activity activity, int id, int n) throws Exception {
        // The click goes to the group_grid_adapter_item view inside the tile, not to the tile's
        // root.
        item((RecyclerView) activity.findViewById(id), n).findViewById(R.id.group_grid_adapter_item).performClick();
        settle();
    }

    private static int tiles(Activity activity, int id) {
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    /** The picker the screen asked for: the given contacts picked, done, its result handed back. */
    private static void pickFor(Activity caller, String... names) throws Exception {
        // The caller's own request is launched so the picker sees its extras, and is passed back
        // to receiveResult so the result matches that request.
        Intent request = nextStarted(SelectContactActivity.class);
        assertNotNull(request);
        awaitContacts(names);
        Activity picker = AppHarness.launch(SelectContactActivity.class, request);
        for (String name : names) pick(picker, name);
        picker.findViewById(R.id.multi_activity_select_contacts_nav_top_right).performClick();
        assertTrue(picker.isFinishing());
        // Hands the finished picker's result code and intent to the caller by hand, then settles
        // so the caller's result handling runs.
        shadowOf(caller).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    private static String title(Activity details) {
        // The title reads "name (count)", the count including the user.
        return ((TextView) details.findViewById(R.id.activity_group_details_nav_top_title)).getText().toString();
    }

    @Test
    public void groupsTabSyncsListsOpensAndSwipeDeletesDownToTheEmptyState() throws Exception {
        harness.logIn(ME, PWD);
        // Member lists include ME, so the row counts below count the user too.
        String work = addOnServer("项目组", ME, "13900000022", "13700000033");
        addOnServer("Alpha", ME, "13900000022");
        addOnServer("自己", ME, ME); // one member only: not a group the app lists

        Activity tabs = restart();
        // Rows are expected as "Alpha (2)" then "项目组 (3)"; the one-member group has neither a row
        // nor a GroupNavDb entry, hence 2 saved navs.
        RecyclerView list = groupsTab(tabs, "Alpha (2)", "项目组 (3)");
        assertEquals(2, GroupNavDb.queryGroupNavs(ME).length);

        // Tapping the name opens details; the row's delete button instead opens the delete prompt.
        row(list, "项目组 (3)").findViewById(R.id.group_nav_adapter_item_name).performClick();
        Activity details = AppHarness.next(5000);
        assertTrue(details instanceof GroupDetailsActivity);
        assertEquals("项目组 (3)", title(details));

        // The list still belongs to the tabs activity, so its rows stay reachable after details
        // opened.
        row(list, "项目组 (3)").findViewById(R.id.group_content_btn_del).performClick();
        click(dialog(tabs, "delete-group-prompt"), "删除");
        assertTrue(AppHarness.waitFor(() -> rows(list).equals(Arrays.asList("Alpha (2)")), 10000));
        // A delete must reach all three stores: the server, GroupCache.groupsById and GroupNavDb.
        assertFalse(serverGroups().containsKey(work));
        assertNull(GroupCache.groupsById.get(work));
        assertEquals(1, GroupNavDb.queryGroupNavs(ME).length);

        row(list, "Alpha (2)").findViewById(R.id.group_content_btn_del).performClick();
        click(dialog(tabs, "delete-group-prompt"), "删除");
        // Waiting on the cache first, then on the screen, follows the order the comment below
        // gives.
        assertTrue(AppHarness.waitFor(() -> GroupCache.groups.isEmpty(), 10000));
        // The row goes in a post that the server's answer makes after emptying the cache.
        AppHarness.waitFor(() -> AppHarness.screen(tabs).contains("[群组为空]"), 10000);
        assertTrue(AppHarness.screen(tabs), AppHarness.screen(tabs).contains("[群组为空]"));
        // The one-member group was never listed, so it is the only server group left.
        assertEquals(1, serverGroups().size()); // only the one-member group is left there

        // The standalone groups page opens the same create screen.
        Activity page = AppHarness.launch(GroupActivity.class, null);
        // The click finds the view showing "+" anywhere under the page's decor view.
        click(page.getWindow().getDecorView(), "+");
        assertTrue(AppHarness.next(5000) instanceof GroupCreateActivity);
    }

    @Test
    public void createAGroupWithPickedMembersSavesItOnTheServerAndInTheList() throws Exception {
        // Contacts are added before login so the app can find them when picking members.
        contact("李四", "13900000022");
        contact("Bob", "13700000033");
        Activity tabs = harness.logIn(ME, PWD);
        groupsTab(tabs);
        // The nav bar's right button opens the create screen.
        tabs.getFragmentManager().findFragmentByTag("nav_2").getView()
                .findViewById(R.id.activity_group_nav_bar_right).performClick();
        Activity create = AppHarness.next(5000);
        assertTrue(create instanceof GroupCreateActivity);

        EditText name = (EditText) create.findViewById(R.id.activity_group_create_input);
        TextView remain = (TextView) create.findViewById(R.id.activity_group_create_input_remain_count);
        // Seventeen characters are typed but the field keeps 16, leaving 0 remaining.
        name.setText("一二三四五六七八九十一二三四五六七");
        assertEquals(16, name.getText().length());
        assertEquals("0", remain.getText().toString());
        create.findViewById(R.id.activity_group_create_input_clear).performClick();
        assertEquals("", name.getText().toString());
        name.setText("周会");
        // A two-character name leaves 16 - 2 = 14.
        assertEquals("14", remain.getText().toString());

        int grid = R.id.activity_group_create_recyclerview;
        // With only the user's tile at 0, tile 1 is the add tile.
        tile(create, grid, 1); // add
        pickFor(create, "李四", "Bob");
        TextView count = (TextView) create.findViewById(R.id.activity_group_create_group_member_count);
        // The count includes the user: 1 + 2 picked = 3.
        assertEquals("群组成员 (3)", count.getText().toString());
        assertEquals(5, tiles(create, grid)); // me, two members, add, delete

        // Tile 4 is the delete tile, after the user, two members and add.
        tile(create, grid, 4); // delete mode
        int bob = -1;
        // Members sit at tiles 1 and 2 in no fixed order, so Bob's tile is searched for.
        for (int i = 1; i < 3; i++)
            if (((TextView) item((RecyclerView) create.findViewById(grid), i).findViewById(R.id.agroup_grid_adapter_item_name))
                    .getText().toString().equals("Bob")) bob = i;
        // In delete mode tapping a member removes it, taking the count from 3 to 2.
        tile(create, grid, bob);
        assertEquals("群组成员 (2)", count.getText().toString());

        click(create.getWindow().getDecorView(), "完成");
        assertTrue(AppHarness.waitFor(create::isFinishing, 10000));
        // Bob was removed before saving, so the server group holds only the user and 李四.
        assertEquals(Arrays.asList("周会: [13800000001, 13900000022]"), new ArrayList<>(serverGroups().values()));
        GroupEntity[] saved = GroupNavDb.queryGroupNavs(ME);
        assertEquals(1, saved.length);
        // GroupNavDb stores members comma-joined, in the same order as the sorted server list.
        assertEquals("13800000001,13900000022", saved[0].members);
        assertEquals(saved[0].groupId, GroupCache.groups.get(0).groupId);

        // The groups tab lists it.
        groupsTab(restart(), "周会 (2)");
    }

    @Test
    public void manageAGroupAddRemoveRenameTextCallAndDissolve() throws Exception {
        contact("李四", "13900000022");
        contact("Bob", "13700000033");
        contact("王五", "13600000066");
        harness.logIn(ME, PWD);
        String id = addOnServer("项目组", ME, "13900000022", "13700000033");
        String other = addOnServer("Other", ME, "13900000022");
        Activity tabs = restart();
        RecyclerView list = groupsTab(tabs, "Other (2)", "项目组 (3)");
        row(list, "项目组 (3)").findViewById(R.id.group_nav_adapter_item_name).performClick();
        Activity details = AppHarness.next(5000);
        int grid = R.id.activity_group_details_recyclerview;
        // Five tiles: the user, two members, add and delete.
        assertEquals(5, tiles(details, grid));

        // Add a member through the picker.
        tile(details, grid, 3);
        pickFor(details, "王五");
        // The title changes only once the server accepts the added member, hence the wait.
        assertTrue(AppHarness.waitFor(() -> title(details).equals("项目组 (4)"), 10000));
        assertEquals("项目组: [13600000066, 13700000033, 13800000001, 13900000022]", serverGroups().get(id));

        // Remove it again in delete mode.
        tile(details, grid, tiles(details, grid) - 1);
        int wang = -1;
        // The bound skips the trailing add and delete tiles: with six tiles it checks tiles 1 to
        // 3.
        for (int i = 1; i < tiles(details, grid) - 2; i++)
            if (((TextView) item((RecyclerView) details.findViewById(grid), i).findViewById(R.id.agroup_grid_adapter_item_name))
                    .getText().toString().equals("王五")) wang = i;
        tile(details, grid, wang);
        assertTrue(AppHarness.waitFor(() -> title(details).equals("项目组 (3)"), 10000));
        assertEquals("项目组: [13700000033, 13800000001, 13900000022]", serverGroups().get(id));

        // Rename.
        click(details.getWindow().getDecorView(), "菜单");
        // The menu dialog is tagged GroupModifyName; its rename entry opens the input dialog
        // tagged update-conf-alias.
        click(dialog(details, "GroupModifyName"), "修改组名");
        View input = dialog(details, "update-conf-alias");
        ((EditText) input.findViewById(R.id.custom_input_dialog_input_edit)).setText("周会");
        click(input, "保存");
        assertTrue(AppHarness.waitFor(() -> title(details).equals("周会 (3)"), 10000));
        assertEquals("周会: [13700000033, 13800000001, 13900000022]", serverGroups().get(id));
        // A rename must update the cached group as well as the server and the title.
        assertEquals("周会", GroupCache.groupsById.get(id).name);

        // Group SMS to the members, not to me.
        click(details.getWindow().getDecorView(), "菜单");
        click(dialog(details, "GroupModifyName"), "群发短信");
        // The SMS goes out as an implicit ACTION_SENDTO intent whose data lists the numbers
        // separated by ";".
        Intent sms = nextImplicit();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Compared as sets because the order of numbers is not fixed; the user's own number is
        // left out.
        assertEquals(new HashSet<>(Arrays.asList("13700000033", "13900000022")),
                new HashSet<>(Arrays.asList(sms.getData().getSchemeSpecificPart().split(";"))));

        // Call the group.
        click(details.getWindow().getDecorView(), "发起会议电话");
        // The call screen receives the members as ContactEntity items under "raw_data", again
        // without the user.
        ArrayList<ContactEntity> raw = nextStarted(ConfPrepareActivity.class).getParcelableArrayListExtra("raw_data");
        assertEquals(new HashSet<>(Arrays.asList("13700000033", "13900000022")), new HashSet<>(tels(raw)));

        // Still in delete mode: removing the last member offers to dissolve the group.
        tile(details, grid, 1);
        assertTrue(AppHarness.waitFor(() -> tiles(details, grid) == 4, 10000));
        // Removing the last member shows GroupRemoveTipFragment; confirming dissolves the group
        // and closes details.
        tile(details, grid, 1);
        dialog(details, "GroupRemoveTipFragment").findViewById(R.id.group_remove_tip_dialog_sure_btn).performClick();
        assertTrue(AppHarness.waitFor(details::isFinishing, 10000));
        assertFalse(serverGroups().containsKey(id));
        assertNull(GroupCache.groupsById.get(id));

        // Delete from the menu.
        row(list, "Other (2)").findViewById(R.id.group_nav_adapter_item_name).performClick();
        Activity second = AppHarness.next(5000);
        click(second.getWindow().getDecorView(), "菜单");
        click(dialog(second, "GroupModifyName"), "删除群组");
        click(dialog(second, "delete-group-prompt"), "删除");
        assertTrue(AppHarness.waitFor(second::isFinishing, 10000));
        // Both groups are gone on the server and from the local database.
        assertTrue(serverGroups().isEmpty());
        assertEquals(0, GroupNavDb.queryGroupNavs(ME).length);
    }

    /** Loading boxes of the groups tab (deleting) and of its screen, asked for again while shown; the screen closed after its state was saved. */
    @Test
    public void aLoadingBoxAskedForTwiceShowsOnceAndClosesWithTheScreen() throws Exception {
        harness.logIn(ME, PWD);
        // setup takes the activity through create, start and resume, so the groups fragment
        // exists.
        ActivityController<TabNavActivity> controller = Robolectric.buildActivity(TabNavActivity.class).setup();
        TabNavActivity tabs = controller.get();
        BaseFragment tab = (BaseFragment) tabs.getFragmentManager().findFragmentByTag("nav_2");
        // Two requests before any settle check a box asked for again before the first is
        // committed.
        tab.showLoading("删除中...");
        tab.showLoading("删除中...");
        settle();
        tab.showLoading("删除中...");
        tabs.showLoading("加载中...");
        settle();
        tabs.showLoading("加载中...");
        settle();
        tab.dismissLoading();
        settle();
        // After the tab's dismiss no fragment tagged "loading" remains, though the activity also
        // asked for one.
        assertNull(tabs.getFragmentManager().findFragmentByTag("loading"));
        tab.showLoading("删除中...");
        settle();
        controller.pause();
        settle();
        // A box is shown while the activity pauses, saves its state and is destroyed; there is no
        // assertion, so the test passes if none of this throws.
        controller.saveInstanceState(new Bundle()).stop().destroy();
    }

    @Test
    public void groupRulesNameAndMembersRequiredSameNameRefusedServerRefusalShown() throws Exception {
        harness.logIn(ME, PWD);
        Activity create = AppHarness.launch(GroupCreateActivity.class, null);
        click(create.getWindow().getDecorView(), "完成");
        // An empty name is refused before members are checked.
        assertEquals("请输入群组名字", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.activity_group_create_input)).setText("周会");
        click(create.getWindow().getDecorView(), "完成");
        assertEquals("请添加群组成员", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt reached the server.
        assertTrue(serverGroups().isEmpty());

        String id = addOnServer("项目组", ME, "13900000022");
        Activity tabs = restart();
        RecyclerView list = groupsTab(tabs, "项目组 (2)");
        row(list, "项目组 (2)").findViewById(R.id.group_nav_adapter_item_name).performClick();
        Activity details = AppHarness.next(5000);
        click(details.getWindow().getDecorView(), "菜单");
        click(dialog(details, "GroupModifyName"), "修改组名");
        // Saving the rename dialog unchanged is refused as the same name.
        click(dialog(details, "update-conf-alias"), "保存");
        assertEquals("群组名相同，请输入不同群组名", ShadowToast.getTextOfLatestToast());

        // Deleted elsewhere meanwhile: the server's refusal is shown and the row stays.
        AppHarness.<JsonElement>call(r -> GroupApi.deleteGroup(id, r));
        row(list, "项目组 (2)").findViewById(R.id.group_content_btn_del).performClick();
        click(dialog(tabs, "delete-group-prompt"), "删除");
        // The server's refusal is shown as a toast, so the test waits for it.
        assertTrue(AppHarness.waitFor(() -> "群组不存在".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(Arrays.asList("项目组 (2)"), rows(list));
    }

    @Test
    public void removingTheLastMemberInDeleteModeTellsTheGridOfBothTilesThatGo() throws Exception {
        contact("李四", "13900000022");
        // Without login or restart the contacts are loaded into ContactCache directly so the
        // picker can show them.
        com.eltario.teamcall.ui.cache.ContactCache.loadContacts(org.robolectric.RuntimeEnvironment.getApplication());
        Activity create = AppHarness.launch(GroupCreateActivity.class, null);
        int grid = R.id.activity_group_create_recyclerview;
        tile(create, grid, 1); // add
        pickFor(create, "李四");
        RecyclerView.Adapter<?> adapter = ((RecyclerView) create.findViewById(grid)).getAdapter();
        // Starts at four tiles: the user, 李四, add and delete.
        int[] told = {adapter.getItemCount()}; // me, 李四, add, delete
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                // Each removal notice lowers the count, so told[0] tracks what the grid was told.
                told[0] -= count;
            }
        });
        tile(create, grid, 3); // delete mode
        tile(create, grid, 1); // 李四: the delete tile goes with the last member
        // Removing the only member also drops the delete tile, so four tiles become two, the user
        // and add, and the notices must report both removals: 4 - 2 = 2.
        assertEquals(2, adapter.getItemCount());
        assertEquals(2, told[0]);
    }
}

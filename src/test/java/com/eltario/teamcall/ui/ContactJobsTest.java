/*
 * Robolectric tests of the contacts features: the contacts tab with its letter index and search,
 * contact details, creating a contact, and the multi-select picker. Contacts are written into the
 * contacts provider with ContactWriter. ContactCache is filled either by the tabs' background load
 * or by an explicit loadContacts call, and lists and pickers show what it holds. Robolectric only
 * records started activities and services, so tests pull intents from the application shadow,
 * launch the target with AppHarness, and return results with receiveResult. Static helpers such as
 * awaitContacts, settle, find and the intent readers are also called from the conference tests.
 */
package com.eltario.teamcall.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.android.utils.contact.ContactReader;
import com.eltario.android.utils.contact.ContactWriter;
import com.eltario.teamcall.AppHarness;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.group.service.GroupApi;
import com.google.gson.JsonElement;
import com.eltario.teamcall.ui.activity.ConfPrepareActivity;
import com.eltario.teamcall.ui.activity.ContactDetailsActivity;
import com.eltario.teamcall.ui.activity.CreateContactsActivity;
import com.eltario.teamcall.ui.activity.SelectContactActivity;
import com.eltario.teamcall.ui.activity.TabNavActivity;
import com.eltario.teamcall.ui.base.permissions.PermissionsActivity;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.cache.GroupCache;
import com.eltario.teamcall.ui.customview.FirstLetterListView;
import com.eltario.teamcall.ui.service.GetRegisterUserService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-14: the contacts tab, contact details, a new contact, the contact picker. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
    /**
     * ME is the logged-in account. The picker shows it as the self chip and leaves it out of SMS
     * recipients and conference members.
     */
    static final String ME = "13800000001", PWD = "secret123";
    @Rule
    public final AppHarness harness = new AppHarness();

    // ---- helpers shared with GroupJobsTest ----

    static long contact(String name, String... tels) {
        // The returned id is used both as RAW_CONTACT_ID in Data queries and as the id in contact
        // URIs below.
        return ContactWriter.addContact(RuntimeEnvironment.getApplication(), name, Arrays.asList(tels));
    }

    /** Lets queued and delayed main-thread work run. */
    static void settle() throws Exception {
        // The zero wait runs posted tasks. Idling 500 ms advances the clock so delayed tasks run
        // too.
        AppHarness.waitFor(() -> true, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static View find(View root, String text) {
        // Invisible subtrees are skipped, so a hidden view with the same label is never matched.
        // Matching is exact, on the full text.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void click(View root, String text) throws Exception {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" shown", view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    static View dialog(Activity activity, String tag) throws Exception {
        settle();
        // Pending transactions are run so a dialog fragment shown just now can be found by its
        // tag.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return fragment.getDialog().getWindow().getDecorView();
    }

    /** The rows a list adapter shows now. */
    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        // With a null convertView each position gets a freshly built and bound row, whether or not
        // it is on screen. Clicks on these rows run the adapter's own listeners.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A bound row of a RecyclerView's adapter. */
    static View item(RecyclerView list, int position) {
        @SuppressWarnings("unchecked") RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // The holder is created and bound by hand, which yields the row even if the RecyclerView
        // never laid it out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The next intent the app started without a component (SMS, system contact screens). */
    static Intent nextImplicit() {
        Intent intent;
        // Intents that do not match are removed from the queue and dropped. Null comes back once
        // the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent() == null) return intent;
        return null;
    }

    static Intent nextStarted(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        return null;
    }

    /** Runs the registered-user service the app asked for, as the system would. */
    static void runRegisterService() {
        Intent intent;
        // Every queued start of GetRegisterUserService is run with one start command. Other
        // services are taken off the queue and ignored.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(GetRegisterUserService.class.getName()))
                Robolectric.buildService(GetRegisterUserService.class, intent).create().startCommand(0, 1);
    }

    /** Waits until the tabs' background contacts load holds these names or numbers: a picker lists what it holds when it opens. */
    static void awaitContacts(String... namesOrTels) throws Exception {
        assertTrue("contacts not loaded", AppHarness.waitFor(() -> {
            List<String> held = new ArrayList<>();
            // Both the name and the number of each cached contact are collected, so callers can
            // wait on either.
            for (ContactEntity c : ContactCache.getAllContacts()) held.addAll(Arrays.asList(c.name, c.tel));
            return held.containsAll(Arrays.asList(namesOrTels));
        }, 10000));
    }

    static List<String> tels(List<ContactEntity> contacts) {
        List<String> tels = new ArrayList<>();
        for (ContactEntity c : contacts) tels.add(c.tel);
        return tels;
    }

    // ---- contacts tab ----

    private Fragment contactsTab(Activity tabs, int rows) throws Exception {
        // The third footer button shows the fragment tagged "nav_3". The wait needs at least the
        // given number of rows before the list is used.
        tabs.findViewById(R.id.tab_foot_radiobutton_3).performClick();
        Fragment tab = tabs.getFragmentManager().findFragmentByTag("nav_3");
        ListView list = (ListView) tab.getView().findViewById(R.id.tab_nav_2_list);
        assertTrue(AppHarness.waitFor(() -> list.getAdapter().getCount() >= rows, 10000));
        settle();
        return tab;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) names.add(text(row, R.id.contact_adapter_item_name));
        // remove() drops the first matching row only.
        names.remove("小会"); // the service number the tabs write into the address book
        return names;
    }

    private static View row(ListView list, String name) {
        for (View row : rows(list)) if (text(row, R.id.contact_adapter_item_name).equals(name)) return row;
        // Throwing here makes a missing row fail the test with its name instead of a null pointer
        // later.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void contactsTabListsByPinyinLetterSearchesJumpsAndMarksRegisteredUsers() throws Exception {
        // Registering 13800000002 gives 张三's number an account, which is what the tip check below
        // relies on.
        harness.register("13800000002", PWD);
        contact("张三", "13800000002");
        contact("李四", "+86 139 0000 0022");
        contact("Bob", "13700000033");
        contact(null, "+86 137 0000 0044");
        Fragment tab = contactsTab(harness.logIn(ME, PWD), 4);
        ListView list = (ListView) tab.getView().findViewById(R.id.tab_nav_2_list);

        // Latin names sort first, then the Chinese names by pinyin letter (李 under L, 张 under Z),
        // and the nameless contact last under '#'.
        assertEquals(Arrays.asList("Bob", "李四", "张三", "+86 137 0000 0044"), names(list));
        View li = row(list, "李四");
        // The tel is shown without the +86 prefix and the spaces it was saved with.
        assertTrue(text(li, R.id.contact_adapter_item_tel).startsWith("13900000022"));
        assertEquals("L", text(li, R.id.contact_adapter_item_letter));
        assertEquals(View.VISIBLE, li.findViewById(R.id.contact_adapter_item_letter_frame).getVisibility());
        assertEquals("#", text(row(list, "+86 137 0000 0044"), R.id.contact_adapter_item_letter));

        // The registered-user service asks the server which numbers have accounts; the tab marks them.
        runRegisterService();
        assertTrue(AppHarness.waitFor(() -> row(list, "张三").findViewById(R.id.contact_adapter_item_tip)
                .getVisibility() == View.VISIBLE, 10000));
        // 李四's number has no account, so no tip is shown for it.
        assertEquals(View.GONE, row(list, "李四").findViewById(R.id.contact_adapter_item_tip).getVisibility());

        // Search by pinyin, by number, and by a number typed with "+".
        EditText search = (EditText) tab.getView().findViewById(R.id.contact_adapter_edit_search);
        search.setText("lisi");
        settle();
        assertEquals(Arrays.asList("李四"), names(list));
        search.setText("0033");
        settle();
        assertEquals(Arrays.asList("Bob"), names(list));
        search.setText("+86");
        settle();
        // Only the nameless contact is listed, whose name is the raw "+86 …" text, although 李四 was
        // also saved with +86.
        assertEquals(Arrays.asList("+86 137 0000 0044"), names(list));
        search.setText("");
        settle();
        assertEquals(4, names(list).size());

        // The side index jumps to the letter's first row; during a search only to letters shown.
        FirstLetterListView index = (FirstLetterListView) tab.getView().findViewById(R.id.tab_nav_2_letter_list);
        // Index 25 is Z. The selection lands on the first row whose name is 张三.
        touch(index, 25); // Z
        int z = 0;
        while (!text(rows(list).get(z), R.id.contact_adapter_item_name).equals("张三")) z++;
        assertEquals(z, list.getSelectedItemPosition());
        search.setText("137");
        settle();
        assertEquals(Arrays.asList("Bob", "+86 137 0000 0044"), names(list));
        touch(index, 1); // B
        assertEquals(0, list.getSelectedItemPosition());
        // No row under L is left in the results, so the selection stays where it was.
        touch(index, 11); // L: no 李四 among the results
        assertEquals(0, list.getSelectedItemPosition());
    }

    @Test
    public void aReloadOfTheAddressBookChangesTheShownListOnTheMainThreadOnly() throws Exception {
        contact("李四", "13900000022");
        harness.logIn(ME, PWD);
        // A second tabs screen is built with a controller so that pause and resume can trigger its
        // reload of the address book.
        ActivityController<TabNavActivity> tabs = Robolectric.buildActivity(TabNavActivity.class).setup();
        ListView list = (ListView) contactsTab(tabs.get(), 1).getView().findViewById(R.id.tab_nav_2_list);
        int shown = list.getAdapter().getCount();
        contact("Bob", "13700000033");
        tabs.pause().resume();
        // The background load has read Bob; the main thread has not run yet, so the list it draws is as it was.
        long end = System.currentTimeMillis() + 10000;
        while (ContactCache.findByTel("13700000033") == null && System.currentTimeMillis() < end) Thread.sleep(20);
        Thread.sleep(500);
        assertEquals(shown, list.getAdapter().getCount());
        settle();
        // Only after the main thread runs does the adapter show the extra row.
        assertEquals(shown + 1, list.getAdapter().getCount());
        tabs.pause().stop().destroy();
    }

    private static void touch(FirstLetterListView index, int letter) throws Exception {
        // The index is treated as 27 equal bands, and the touch lands in the middle of one. For
        // example, with a height of 540, letter 25 gives 540 × 25.5 / 27 = 510.
        float y = index.getHeight() * (letter + 0.5f) / 27;
        // A single ACTION_DOWN at x = 1 with zero times and meta state selects the letter.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        settle();
    }

    // ---- contact details ----

    @Test
    public void contactDetailsCallsTextsEditsAndDeletesThroughTheContactsStore() throws Exception {
        // The contact gets two numbers, so the details list has two rows to choose from.
        long id = contact("李四", "13900000022", "13900000023");
        Activity tabs = harness.logIn(ME, PWD);
        ListView list = (ListView) contactsTab(tabs, 1).getView().findViewById(R.id.tab_nav_2_list);
        row(list, "李四").findViewById(R.id.contact_adapter_item_content_frame).performClick();
        Activity details = AppHarness.next(5000);
        assertTrue(details instanceof ContactDetailsActivity);
        String screen = AppHarness.screen(details);
        assertTrue(screen, screen.contains("[李四]") && screen.contains("[13900000022]") && screen.contains("[13900000023]"));

        // Call one number: the conference screen gets that number.
        ListView numbers = (ListView) details.findViewById(R.id.activity_contact_details_list_view);
        View second = null;
        // The row for the second number is kept for the call and SMS checks.
        for (View row : rows(numbers)) if (text(row, R.id.contact_detail_list_item_tel).equals("13900000023")) second = row;
        second.findViewById(R.id.contact_detail_list_item_call).performClick();
        Intent prepare = nextStarted(ConfPrepareActivity.class);
        assertNotNull(prepare);
        ArrayList<ContactEntity> raw = prepare.getParcelableArrayListExtra("raw_data");
        // The preparation screen receives only the tapped number in "raw_data".
        assertEquals(Arrays.asList("13900000023"), tels(raw));

        // SMS opens the messaging app addressed to that number.
        second.findViewById(R.id.contact_detail_list_item_sms).performClick();
        Intent sms = nextImplicit();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13900000023", sms.getDataString());

        // Edit: the system editor changes the contact, the page shows what the store now holds.
        click(details.getWindow().getDecorView(), "菜单");
        click(dialog(details, "ContactDetailsBottomDialogFragment"), "编辑联系人");
        Intent edit = nextImplicit();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        ContentValues name = new ContentValues();
        name.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "李四新");
        // The test writes the new display name for this raw contact itself, as the system editor
        // would, and then returns the contact's URI as the editor's result.
        details.getContentResolver().update(ContactsContract.Data.CONTENT_URI, name,
                ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        shadowOf(details).receiveResult(edit, Activity.RESULT_OK, new Intent().setData(contactUri));
        settle();
        assertEquals("李四新", ((TextView) details.findViewById(R.id.activity_contact_details_user_name)).getText().toString());

        // Delete, confirmed: gone from the store and the cache, the page closes.
        click(details.getWindow().getDecorView(), "菜单");
        click(dialog(details, "ContactDetailsBottomDialogFragment"), "删除联系人");
        click(dialog(details, "delete-contact-dialog"), "删除");
        // readById returns an empty array once the contact is deleted.
        assertEquals(0, ContactReader.readById(details, id).length);
        assertTrue(ContactCache.getContactsFor(id).isEmpty());
        assertTrue(details.isFinishing());
    }

    @Test
    public void aStrangersNumberCanBecomeANewContactOrJoinAnExistingOne() throws Exception {
        long existing = contact("王五", "13600000066");
        harness.logIn(ME, PWD);
        // The cache is loaded here because the details screen is opened directly, not through the
        // tabs.
        ContactCache.loadContacts(RuntimeEnvironment.getApplication());
        for (int way = 0; way < 2; way++) {
            Intent open = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class)
                    .putExtra("contact_extra", new ContactEntity("13500000055", "13500000055"));
            Activity details = AppHarness.launch(ContactDetailsActivity.class, open);
            View hint = details.findViewById(R.id.activity_contact_details_unfamiliar);
            assertEquals(View.VISIBLE, hint.getVisibility());
            click(details.getWindow().getDecorView(), way == 0 ? "新建联系人" : "添加到现有联系人");
            Intent system = nextImplicit();
            assertEquals(way == 0 ? Intent.ACTION_INSERT : Intent.ACTION_INSERT_OR_EDIT, system.getAction());
            assertEquals("13500000055", system.getStringExtra(ContactsContract.Intents.Insert.PHONE));
            // The system screen saves the number into a contact and returns it.
            long id;
            // On the first pass a new contact is written. On the second pass a phone row is added
            // to the existing raw contact.
            if (way == 0) {
                id = contact("赵六", "13500000055");
            } else {
                id = existing;
                ContentValues phone = new ContentValues();
                phone.put(ContactsContract.Data.RAW_CONTACT_ID, existing);
                phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "13500000055");
                details.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
            }
            shadowOf(details).receiveResult(system, Activity.RESULT_OK,
                    new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
            settle();
            assertEquals(way == 0 ? "赵六" : "王五",
                    ((TextView) details.findViewById(R.id.activity_contact_details_user_name)).getText().toString());
            // Once saved, the hint turns INVISIBLE and the top-right button appears.
            assertEquals(View.INVISIBLE, hint.getVisibility());
            assertEquals(View.VISIBLE, details.findViewById(R.id.activity_contact_details_nav_top_right).getVisibility());
            assertNotNull(ContactCache.findByTel("13500000055"));
            details.finish();
        }
    }

    // ---- picker and new contact ----

    private Activity openPicker(Activity tabs) throws Exception {
        // The contacts tab's top-left button opens the picker.
        contactsTab(tabs, 1).getView().findViewById(R.id.tab_nav_2_top_left).performClick();
        Activity picker = AppHarness.next(5000);
        assertTrue(picker instanceof SelectContactActivity);
        return picker;
    }

    static void pick(Activity picker, String name) throws Exception {
        ListView list = (ListView) picker.findViewById(R.id.multi_activity_select_contacts_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows without a name view, such as the first rows, give null and are skipped.
            TextView n = (TextView) row.findViewById(R.id.select_contact_adapter_item_name);
            if (n != null && n.getText().toString().equals(name)) {
                row.findViewById(R.id.select_contact_adapter_item_content_frame).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static int chips(Activity picker) {
        // The chip row includes the self chip, so it holds one chip when nothing is picked.
        return ((LinearLayout) picker.findViewById(R.id.select_contact_member)).getChildCount();
    }

    @Test
    public void newContactFromThePickerIsStoredAndComesBackPicked() throws Exception {
        Activity picker = openPicker(harness.logIn(ME, PWD));
        ListView list = (ListView) picker.findViewById(R.id.multi_activity_select_contacts_list);
        // Row 0 starts the create-contact screen for a result.
        list.getAdapter().getView(0, null, list).performClick(); // the "new" row
        Intent request = nextStarted(CreateContactsActivity.class);
        Activity create = AppHarness.launch(CreateContactsActivity.class, request);
        ((EditText) create.findViewById(R.id.activity_create_contacts_item1_name)).setText("钱七");
        ((EditText) create.findViewById(R.id.activity_create_contacts_item1_tel)).setText("13300000077");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        click(create.getWindow().getDecorView(), "完成");
        assertTrue(AppHarness.waitFor(create::isFinishing, 10000));

        ContactEntity[] stored = ContactReader.readContacts(create);
        boolean found = false;
        for (ContactEntity c : stored) found |= c.name.equals("钱七") && c.tel.equals("13300000077");
        assertTrue(found);
        assertNotNull(ContactCache.findByTel("13300000077"));
        Intent result = shadowOf(create).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Saving starts the registered-user service for the new number.
        assertEquals(GetRegisterUserService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // The create screen's result goes back to the picker, which adds the new contact as
        // picked.
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, result);
        settle();
        assertEquals(2, chips(picker)); // me and the new contact
        assertEquals("确定(2)", ((TextView) picker.findViewById(R.id.multi_activity_select_contacts_nav_top_right)).getText().toString());
    }

    @Test
    public void pickerSelectsWithChipsOpensGroupsInvitesBySmsAndStartsTheConference() throws Exception {
        contact("李四", "13900000022");
        contact("Bob", "13700000033");
        contact(null, "+86 137 0000 0044");
        Activity tabs = harness.logIn(ME, PWD);
        // A group is created through GroupApi with ME, 李四's number and a number with no contact.
        // The group cache is then reloaded so the picker lists it.
        AppHarness.<JsonElement>call(r -> GroupApi.addGroup("项目组", new String[]{ME, "13900000022", "13600000066"}, r));
        GroupCache.reload();

        Activity picker = openPicker(tabs);
        TextView done = (TextView) picker.findViewById(R.id.multi_activity_select_contacts_nav_top_right);
        assertEquals(1, chips(picker));
        pick(picker, "Bob");
        assertEquals(2, chips(picker));
        assertEquals("确定(2)", done.getText().toString());
        // Picking a row that is already picked removes it again.
        pick(picker, "Bob");
        assertEquals(1, chips(picker));
        assertEquals("确定(1)", done.getText().toString());

        // Search with "+86" finds the number saved without a name.
        EditText search = (EditText) picker.findViewById(R.id.multi_activity_select_contacts_edit);
        search.setText("+86");
        settle();
        pick(picker, "+86 137 0000 0044");
        // A pick clears the search field.
        assertEquals("", search.getText().toString());

        // Groups row → the group → its members; a stranger member can be picked too.
        ListView list = (ListView) picker.findViewById(R.id.multi_activity_select_contacts_list);
        // Row 1 opens the group list.
        list.getAdapter().getView(1, null, list).performClick();
        settle();
        ListView groups = (ListView) picker.findViewById(R.id.multi_activity_select_contacts_group_list);
        assertEquals(View.VISIBLE, groups.getVisibility());
        // The group's row shows its three members in parentheses.
        assertEquals("项目组 (3)", ((TextView) rows(groups).get(0).findViewById(R.id.group_nav_adapter_item_name)).getText().toString());
        groups.performItemClick(rows(groups).get(0), 0, 0);
        settle();
        List<String> members = new ArrayList<>();
        for (View row : rows(list)) members.add(text(row, R.id.select_contact_adapter_item_name));
        assertEquals(3, members.size());
        // The members are listed by name, by bare number, or as the self row "我".
        assertTrue(members.toString(), members.containsAll(Arrays.asList("李四", "13600000066", "我")));
        pick(picker, "13600000066");
        assertEquals(3, chips(picker));
        // The first back returns from the members to the groups, the second from the groups to the
        // contacts.
        click(picker.getWindow().getDecorView(), "返回");
        click(picker.getWindow().getDecorView(), "返回");
        assertEquals(View.GONE, groups.getVisibility());

        // SMS invite to the picked numbers.
        picker.findViewById(R.id.multi_activity_select_contacts_bottom_btn_2).performClick();
        Intent sms = nextImplicit();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The recipients include the nameless contact as 13700000044 and the stranger number. They
        // exclude ME and carry no "null" for the missing name.
        assertTrue(sms.getDataString(), sms.getDataString().contains("13700000044") && sms.getDataString().contains("13600000066")
                && !sms.getDataString().contains(ME) && !sms.getDataString().contains("null"));
        // The SMS body mentions ME's number.
        assertTrue(sms.getStringExtra("sms_body").contains(ME));
        assertTrue(picker.isFinishing());

        // Done from the contacts tab opens the conference screen with the picks, without me.
        picker = openPicker(tabs);
        pick(picker, "李四");
        pick(picker, "Bob");
        // The count of three includes the self chip. The raw_data sent on is only the two picked
        // numbers.
        click(picker.getWindow().getDecorView(), "确定(3)");
        Intent prepare = nextStarted(ConfPrepareActivity.class);
        ArrayList<ContactEntity> raw = prepare.getParcelableArrayListExtra("raw_data");
        assertEquals(new java.util.HashSet<>(Arrays.asList("13900000022", "13700000033")), new java.util.HashSet<>(tels(raw)));
    }

    @Test
    public void pickerRefusesPicksBeyondTheMemberLimitWithTheCallersMessage() throws Exception {
        // i runs 10 to 25, writing 16 contacts "Ca" to "Cp" with numbers 13900000010 to
        // 13900000025.
        for (int i = 10; i < 26; i++) contact("C" + (char) ('a' + i - 10), "139000000" + i);
        harness.logIn(ME, PWD);
        ContactCache.loadContacts(RuntimeEnvironment.getApplication());
        for (String caller : new String[]{"MeetingCreateActivity", "GroupCreateActivity"}) {
            Intent open = new Intent(RuntimeEnvironment.getApplication(), SelectContactActivity.class)
                    .putParcelableArrayListExtra("picked", new ArrayList<ContactEntity>())
                    .putExtra("mLaunchActivityExtra", caller).putExtra("title_name", "选择联系人");
            Activity picker = AppHarness.launch(SelectContactActivity.class, open);
            // Fifteen picks plus self make the 16 allowed. Picking "Cp" as the seventeenth is
            // refused, the chips stay at 16, and the toast depends on the caller.
            for (int i = 0; i < 15; i++) pick(picker, "C" + (char) ('a' + i));
            assertEquals(16, chips(picker));
            pick(picker, "Cp");
            assertEquals(16, chips(picker));
            assertEquals(caller.startsWith("Group") ? "群组成员最多支持16人" : "最多支持16人一起通话",
                    ShadowToast.getTextOfLatestToast());
            picker.finish();
        }
    }

    @Test
    public void newContactNeedsANameASevenDigitNumberAndTheWritePermission() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Write access is denied up front, so the first valid save has to go through the
        // permission screen.
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_CONTACTS);
        Activity create = AppHarness.launch(CreateContactsActivity.class, null);
        EditText name = (EditText) create.findViewById(R.id.activity_create_contacts_item1_name);
        EditText tel = (EditText) create.findViewById(R.id.activity_create_contacts_item1_tel);
        tel.setText("13300000077");
        // With the name empty, the name toast comes first.
        click(create.getWindow().getDecorView(), "完成");
        assertEquals("请输入联系人姓名", ShadowToast.getTextOfLatestToast());
        name.setText("钱七");
        // A five-digit number fails the number check.
        tel.setText("12345");
        click(create.getWindow().getDecorView(), "完成");
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

        // Without WRITE_CONTACTS the permission screen asks; refused, nothing is written.
        tel.setText("13300000077");
        // The first pass refuses the permission and the second grants it. Each pass saves again
        // and gets a fresh permission screen.
        for (boolean allow : new boolean[]{false, true}) {
            click(create.getWindow().getDecorView(), "完成");
            Intent ask = nextStarted(PermissionsActivity.class);
            assertNotNull(ask);
            Activity permissions = AppHarness.launch(PermissionsActivity.class, ask);
            if (allow) shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_CONTACTS);
            int code = shadowOf(permissions).getLastRequestedPermission().requestCode;
            // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
            permissions.onRequestPermissionsResult(code, new String[]{android.Manifest.permission.WRITE_CONTACTS},
                    new int[]{allow ? 0 : -1});
            // The permission screen's result code goes back to the create screen as its activity
            // result.
            shadowOf(create).receiveResult(ask, shadowOf(permissions).getResultCode(), null);
            settle();
            if (!allow) {
                assertEquals("你关闭了联系人权限，应用无法写入联系人，请开启权限", ShadowToast.getTextOfLatestToast());
                assertEquals(0, ContactReader.readContacts(create).length);
            }
        }
        assertTrue(AppHarness.waitFor(create::isFinishing, 10000));
        // Exactly one contact is stored, from the granted pass.
        assertEquals(1, ContactReader.readContacts(create).length); // once, not again for the refused try
    }

    /**
     * The intent carries the extras the picker needs: the picked list, the caller name that
     * selects the call-limit message, and a title.
     */
    static Intent pickerIntent(ArrayList<ContactEntity> picked) {
        return new Intent(RuntimeEnvironment.getApplication(), SelectContactActivity.class)
                .putParcelableArrayListExtra("picked", picked)
                .putExtra("mLaunchActivityExtra", "MeetingCreateActivity").putExtra("title_name", "选择联系人");
    }

    @Test
    public void pickerOpenedWithoutItsExtrasClosesAndARefusedPermissionIsAskedOnce() throws Exception {
        Activity bare = AppHarness.launch(SelectContactActivity.class, null);
        // Without these extras the picker finishes at once with a toast.
        assertTrue(bare.isFinishing());
        assertEquals("无法选择联系人", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.READ_CONTACTS);
        org.robolectric.android.controller.ActivityController<SelectContactActivity> picker =
                Robolectric.buildActivity(SelectContactActivity.class, pickerIntent(new ArrayList<>())).setup();
        // The permission is asked on the return to the foreground, not at the first setup.
        picker.pause().stop().restart().resume(); // back from another screen: the permission is asked
        Intent ask = nextStarted(PermissionsActivity.class);
        assertNotNull(ask);
        picker.pause().stop();
        // The denial arrives while the picker is stopped, as it would while the permission screen
        // covers it.
        shadowOf(picker.get()).receiveResult(ask, PermissionsActivity.PERMISSIONS_DENIED, null);
        picker.restart().resume(); // the refusing permission screen closes
        settle();
        assertEquals("无联系人权限，请在设置中开启联系人权限", ShadowToast.getTextOfLatestToast());
        // Once refused, the permission is not asked again, so no second permission screen is
        // queued.
        assertNull(nextStarted(PermissionsActivity.class));
        picker.pause().stop().destroy();
    }

    @Test
    public void contactCreatedWhileThePickerIsFullIsListedUnpicked() throws Exception {
        contact("Anna", "13300000011");
        contact("Carl", "13300000033");
        ContactCache.loadContacts(RuntimeEnvironment.getApplication());
        ArrayList<ContactEntity> picked = new ArrayList<>();
        // Sixteen picked numbers, 13900000010 to 13900000025, fill the picker before it opens.
        for (int i = 10; i < 26; i++) picked.add(new ContactEntity("C" + i, "139000000" + i));
        Activity picker = AppHarness.launch(SelectContactActivity.class, pickerIntent(picked));
        ListView list = (ListView) picker.findViewById(R.id.multi_activity_select_contacts_list);
        list.getAdapter().getView(0, null, list).performClick(); // the "new" row
        Intent request = nextStarted(CreateContactsActivity.class);
        // The contact is written and the cache reloaded before the result arrives, as the create
        // screen's save would do.
        contact("Bert", "13300000022");
        ContactCache.loadContacts(RuntimeEnvironment.getApplication());
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("newly_created_contacts", new ContactEntity("Bert", "13300000022")));
        settle();
        List<String> shown = new ArrayList<>();
        // Only the children the list has laid out are read, which checks what is on screen after
        // the scroll.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.select_contact_adapter_item_name);
            if (name != null) shown.add(name.getText().toString());
        }
        assertEquals(Arrays.asList("Bert", "Carl"), shown); // scrolled to the new contact
        // The picker is full, so the new contact is listed but not picked, and the chips stay at
        // 16.
        assertEquals(16, chips(picker));
    }
}

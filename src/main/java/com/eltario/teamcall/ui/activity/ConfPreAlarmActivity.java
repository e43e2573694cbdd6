/*
 * Runs one conference-call reservation screen in two modes: creating a reservation (mode 1) or
 * viewing an existing one (mode 0) passed in through the intent, which the user can switch into
 * editing. onCreate picks the mode from the intent or saved state and fills the shared contacts
 * list with a fixed "我" entry first and, in create mode, "添加" and "移除" tiles last. It then builds
 * the views around that list. Saving writes a ConfPreAlarmEntity to ConfPreAlarmDb and
 * PreAlarmCache and hands the time to AlarmService. The SMS and dial actions turn the same list
 * into phone numbers or a member list for ConfPrepareActivity, and SelectContactActivity results
 * rebuild the list with the same fixed entries.
 */
package com.eltario.teamcall.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.eltario.android.utils.AppContextUtils;
import com.eltario.android.utils.DateUtils;
import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.StringUtils;
import com.eltario.android.utils.sms.MessageSender;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.picker.wheel.widget.dialog.WheelDatePickerDialog;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.db.ConfPreAlarmDb;
import com.eltario.teamcall.bussiness.db.meta.ConfPreAlarmEntity;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.adapter.GroupGridAdapter;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.cache.ConfCache;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.cache.PreAlarmCache;
import com.eltario.teamcall.ui.dialog.CustomAlertDialog;
import com.eltario.teamcall.ui.dialog.CustomInputDialog;
import com.eltario.teamcall.ui.dialog.IosBottomDialog;
import com.eltario.teamcall.ui.dialogs.CustomAlertDialogFragment;
import com.eltario.teamcall.ui.dialogs.CustomInputDialogFragment;
import com.eltario.teamcall.ui.dialogs.LoginPromptDialogFragment;
import com.eltario.teamcall.ui.service.AlarmService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 预约详情
 */
public class ConfPreAlarmActivity extends BasicActivity {

    /**
     * Body of the hint dialog shown after a successful save, for as long as
     * UserPreferences.getDefaultFlag() returns true.
     */
    private final String permissionTipText = "下列情况，预约提醒通知无法收到:\n" +
            "  1.关机;\n" +
            "  2.小会后台被安全类软件误清理;\n" +
            "  3.未允许小会访问通知权限;\n" +
            "  4.软件被安装在SD卡，手机重启后软件无法自启;";

    private TextView rightButtonText;

    private TextView titleText;

    private View settingMembersItem;

    private TextView themeText;

    private TextView dateText;

    private TextView timeText;

    /**
     * Key of the reservation being viewed, read from the "alarmKey" extra; -1 there makes
     * loadIntentData close the activity. The delete action uses it for the cache, the database and
     * AlarmService.
     */
    private int alarmKey;

    private RecyclerView membersRecycler;

    /**
     * 1 means create or edit and 0 means viewing an existing reservation; isCreateMode checks for
     * exactly 1, and switchToEdit sets it to 1.
     */
    private int createAlarmMode;

    /**
     * Reservation shown in view mode and set only by loadIntentData; in create mode it stays null,
     * so readers guard with isCreateMode or a null check.
     */
    private ConfPreAlarmEntity preAlarmEntity;

    /**
     * Scheduled time in epoch milliseconds, seeded in initViews and replaced by the date picker;
     * saving, SMS text and the labels all read it.
     */
    private long alarmTime;

    public ConfPreAlarmActivity() {
        createAlarmMode = 1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An edited reservation is saved as its view, which onCreate loads and switches to edit again.
        outState.putInt("isCreateAlarm", editing ? 0 : createAlarmMode);
        outState.putBoolean("editing", editing);
    }

    private boolean isCreateMode() {
        return createAlarmMode == 1;
    }

    /**
     * Used only in view mode. Any missing extra ("raw_data", "which", "alarmKey",
     * "preAlarmEntity"), a key of -1 or a null entity shows a toast, closes the activity and
     * returns false, so onCreate builds no views. On success the kept contacts are grouped and
     * sorted by ContactCache and stamped with the current time.
     */
    private boolean loadIntentData() {

        if ( getIntent() != null && getIntent().hasExtra("raw_data") && getIntent().hasExtra("which") ) {

            ArrayList<ContactEntity> list = getIntent().getParcelableArrayListExtra("raw_data");

            // Clearing first means a repeated call cannot stack entries from an earlier one.
            contacts.clear();

            if ( list != null ) {
                contacts.addAll(list);
            }

            List<ContactEntity> otherContacts = new LinkedList<>();

            String loginTel = UserPreferences.getLoginTel();

            // Entries with no tel and the exact login number are dropped, so the user never
            // appears as a member; the "我" entry is added separately by addDefaultContacts.
            for (ContactEntity contact : contacts) {
                if ( contact.tel == null || contact.tel.isEmpty() || contact.tel.contentEquals(loginTel) ) {
                    continue;
                }

                otherContacts.add(contact);
            }

            contacts.clear();
            contacts.addAll(otherContacts);
        } else {
            showToast("选择联系人失败");
            closeActivity();
            return false;
        }

        if ( getIntent() == null || !getIntent().hasExtra("alarmKey")) {
            showToast("选择联系人失败");
            closeActivity();
            return false;
        }

        alarmKey = getIntent().getIntExtra("alarmKey", -1);
        if ( alarmKey == -1 ) {
            showToast("选择联系人失败");
            closeActivity();
            return false;
        }


        if ( getIntent() == null || !getIntent().hasExtra("preAlarmEntity") ) {
            showToast("选择联系人失败");
            closeActivity();
            return false;
        }

        preAlarmEntity = getIntent().getParcelableExtra("preAlarmEntity");
        if ( preAlarmEntity == null ) {
            showToast("选择联系人失败");
            closeActivity();
            return false;
        }


        Collection<ContactEntity> sortedContacts = ContactCache.groupAndSort(contacts);


        contacts.clear();
        contacts.addAll(sortedContacts);



        for (ContactEntity c : contacts) {
            c.setUpdateTime(System.currentTimeMillis());
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Reapplied each time the screen becomes visible so the members row matches the current
        // mode.
        settingMembersItem.setVisibility(isCreateMode() ? View.VISIBLE :View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conf_pre_alarm);

        // A saved state wins over the intent extra, so a recreated activity keeps its mode; an edit
        // that switchToEdit began is saved as view mode and switched to edit again below.
        if ( getIntent() != null && getIntent().hasExtra("isCreateAlarm") ) {
            createAlarmMode = getIntent().getIntExtra("isCreateAlarm", 1);
        }

        if ( savedInstanceState != null ) {
            createAlarmMode = savedInstanceState.getInt("isCreateAlarm", 1);
        }

        // Any value other than 0 takes the default branch, which starts from an empty contact
        // list. In branch 0, checkNotificationPermission returns at once because mode 0 is not
        // create mode.
        switch (createAlarmMode) {
            default:
                addDefaultContacts();

                initViews();
                checkNotificationPermission();
                break;

            case 0:
                boolean loaded = loadIntentData();
                // A failed load has already closed the activity, so no views are built.
                if ( ! loaded ) {
                    break;
                }

                addDefaultContacts();

                initViews();
                checkNotificationPermission();
                if ( savedInstanceState != null && savedInstanceState.getBoolean("editing") ) {
                    switchToEdit();
                }
                break;
        }
    }

    /**
     * Only in create mode, and only when AppContextUtils reports notifications disabled, offers to
     * open settings, since the reservation reminder needs notification access.
     */
    private void checkNotificationPermission() {
        if ( !isCreateMode() ) {
            return;
        }

        boolean notifyEnabled = AppContextUtils.isNotificationEnabled(this);
        if ( !notifyEnabled ) {

            CustomAlertDialog.Params params = new CustomAlertDialog.Params("您可以在“设置”-“通知”中启用访问\n否则您将无法收到预约提醒", "忽略", "前往");
            params.setTitle("此应用没有权限访问您的通知");
            params.setTextSize(15);
            params.setTextColor(CustomAlertDialog.Params.COLOR_GRAY_LIGHT);

            CustomAlertDialogFragment dlg = CustomAlertDialogFragment.newInstance(params);
            dlg.setActionListener(new CustomAlertDialogFragment.ActionListener() {

                @Override
                public void onNegative() {

                }

                // The listener treats the second button ("前往") as onPositive, so navigation
                // happens there; the same mapping applies in the other dialogs in this class.
                @Override
                public void onPositive() {
                    // Below Android 6.0 (M) the general settings screen opens; from M on, this
                    // app's details page opens, addressed by a "package" URI built from
                    // getPackageName().
                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);

                        startActivity(intent);

                    } else {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));

                        startActivity(intent);
                    }
                }
            });

            dlg.show(getFragmentManager(), "set_notification_permission");
        }

    }

    /**
     * Reads the mode and, in view mode, preAlarmEntity, so it must run after both are settled. It
     * also creates contactAdapter, which the click handlers and switchToEdit expect to exist.
     */
    public void initViews() {

        titleText = (TextView) findViewById(R.id.activity_call_record_details_nav_top_title);
        titleText.setText(isCreateMode() ? "创建预约" : "预约详情");

        rightButtonText = (TextView) findViewById(R.id.activity_conf_pre_alarm_nav_top_right);
        rightButtonText.setText( isCreateMode() ? "完成" : "");

        // In create mode the right button drops its drawables so only "完成" shows; in view mode it
        // keeps the layout's look and opens the action sheet.
        if ( isCreateMode() ) {
            rightButtonText.setCompoundDrawables(null, null, null, null);
        }



        settingMembersItem = findViewById(R.id.activity_conf_pre_creation_setting_membs_item);
        settingMembersItem.setVisibility(isCreateMode() ? View.VISIBLE : View.GONE);

        themeText = (TextView) findViewById(R.id.activity_conf_pre_creation_theme_txt);
        themeText.setText( isCreateMode() ? "" : preAlarmEntity.theme);

        dateText = (TextView) findViewById(R.id.activity_conf_pre_creation_time_item_date);
        timeText = (TextView) findViewById(R.id.activity_conf_pre_creation_time_item_time);

        // A new reservation starts only 3 seconds ahead. Saving needs more than 30 seconds of lead
        // (now+3000 ms <= now+30000 ms fails), so the user must pick a time before "完成" succeeds.
        alarmTime = isCreateMode() ? System.currentTimeMillis() + 3000 : preAlarmEntity.preTime;

        String date = DateUtils.format(alarmTime, "yyyy-MM-dd");
        String time = DateUtils.format(alarmTime, "HH:mm");

        dateText.setText(date);
        timeText.setText(time);


        membersRecycler = (RecyclerView) findViewById(R.id.conf_pre_alarm_creation_recycler);

        membersRecycler.setLayoutManager(new GridLayoutManager(this, 5));
        membersRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Five-column grid with 20 px of space on every side of each cell.
                outRect.set(20, 20, 20, 20);
            }
        });

        // The adapter is given the same contacts list, so in-place changes show after a notify
        // call.
        contactAdapter = new GroupGridAdapter(contacts, this, UserPreferences.getLoginTel());
        contactAdapter.showTitle = isCreateMode();

        membersRecycler.setAdapter(contactAdapter);

        contactAdapter.setItemListener(new GroupGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // In create mode index 0 is "我", the last two indices are the add and remove
                // tiles, and members sit between. Example: with two members size is 5, so index 3
                // opens the picker, index 4 toggles delete mode, and indices 1 and 2 are members.
                if (position == contacts.size() - 2 && isCreateMode() ) {
                    selectContacts();
                } else if (position == contacts.size() - 1 && isCreateMode() ) {
                    if ( contactAdapter.deleteMode ) {
                        contactAdapter.setDeleteMode(false);
                        contactAdapter.notifyDataSetChanged();
                    }
                    else {
                        // Delete mode turns on only when there is at least one member, i.e. more
                        // than the three fixed entries.
                        if ( contacts.size() > 3 ) {
                            contactAdapter.setDeleteMode(true);
                            contactAdapter.notifyDataSetChanged();
                        }
                    }

                } else if ( position != 0 ) {

                    if ( contactAdapter.deleteMode ) {
                        contacts.remove(position);
                        contactAdapter.notifyItemRemoved(position);//删除动画
                        contactAdapter.notifyItemRangeChanged(position,contacts.size());//刷新被删除的地方下面的数据
                    } else {
                        ContactEntity contact = contacts.get(position);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("contact_extra", contact);
                        launchActivity(ContactDetailsActivity.class, bundle);
                    }
                }
            }
        });

    }

    /**
     * Passes the entries with a non-empty tel as the preselected "picked" set; tel must be
     * non-null here. Request code 290 is what onActivityResult matches.
     */
    private void selectContacts() {

        ArrayList<ContactEntity> list = new ArrayList<>();
        for(ContactEntity contact : contacts) {
            if( !contact.tel.isEmpty() ) {
                list.add(contact);
            }
        }

        Intent intent = new Intent(this, SelectContactActivity.class);
        intent.putParcelableArrayListExtra("picked", list);
        intent.putExtra("mLaunchActivityExtra", ConfPreAlarmActivity.class.getSimpleName());
        intent.putExtra("title_name", "选择联系人");

        startActivityForResult(intent, 290);
    }

    /**
     * Inserts "我" at index 0 and, only in create mode, appends both tiles. The size checks
     * elsewhere (size <= 3 means no members) rely on this layout. It adds to whatever contacts
     * already holds, so switchToEdit removes the old "我" first.
     */
    private void addDefaultContacts() {
        ContactEntity item = new ContactEntity("我", ContactCache.defaultAvatar());
        item.setSelectable(false);
        contacts.add(0, item);

        if ( isCreateMode() ) {
            contacts.add(new ContactEntity("添加", R.mipmap.menu_tcall_add_user));
            contacts.add(new ContactEntity("移除", R.mipmap.menu_tcall_delete_user));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning result ends delete mode, whatever request it answers.
        if ( contactAdapter != null ) {
            contactAdapter.setDeleteMode(false);
            contactAdapter.notifyDataSetChanged();
        }

        if( requestCode == 290) {
            if ( resultCode == RESULT_OK ) {
                // A successful result without a usable "picked" list counts as failure and closes
                // this screen instead of keeping the old members.
                if ( data == null || !data.hasExtra("picked") ) {
                    showToast("选择联系人失败");

                    if ( !isFinishing() ) {
                        finish();
                    }

                    return;
                }

                ArrayList<ContactEntity> list = data.getParcelableArrayListExtra("picked");
                if ( list == null ) {
                    showToast("选择联系人失败");

                    if ( !isFinishing() ) {
                        finish();
                    }

                    return;
                }

                // Rebuilt from scratch: picked contacts sorted by ContactCache.sortByKey, a fresh
                // "我" from ContactCache.nextAvatar at the front, and both tiles at the end. Picked
                // entries are not filtered against the login number here.
                List<ContactEntity> newContacts = new LinkedList<>();
                newContacts.addAll(ContactCache.sortByKey(list));

                ContactEntity item = new ContactEntity("我", ContactCache.nextAvatar());
                item.setSelectable(false);
                newContacts.add(0, item);

                newContacts.add(new ContactEntity("添加", R.mipmap.menu_tcall_add_user));
                newContacts.add(new ContactEntity("移除", R.mipmap.menu_tcall_delete_user));

                // The shared list is swapped in a posted runnable rather than during the result
                // callback.
                post(new Runnable() {
                    @Override
                    public void run() {
                        contacts.clear();
                        contacts.addAll(newContacts);

                        if ( contactAdapter != null ) {
                            contactAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    public void onClickNavLeftBtn(View view) {
        closeActivity();
    }

    /**
     * View mode opens an action sheet for SMS, edit and delete. Create or edit mode saves only
     * after a login, at least one member and a time more than 30 seconds ahead, checked in that
     * order; each failed check stops with a prompt.
     */
    public void onClickNavRightBtn(View view) {
        if ( !isCreateMode() ) {

            IosBottomDialog.Builder dlgBuilder = new IosBottomDialog.Builder(this);
            dlgBuilder.addOption("群发短信", Color.parseColor("#2F2F2F"), new IosBottomDialog.OptionClickListener() {
                @Override
                public void onClick() {
                    onClickSmsNotify(null);
                }
            })
            .addOption("编辑预约", Color.parseColor("#2F2F2F"), new IosBottomDialog.OptionClickListener() {
                @Override
                public void onClick() {
                    switchToEdit();
                }
            })
            .addOption("删除预约", Color.parseColor("#FF0000"), new IosBottomDialog.OptionClickListener() {
                @Override
                public void onClick() {
                    CustomAlertDialogFragment dlg = CustomAlertDialogFragment.newInstance(new CustomAlertDialog.Params("删除该预约？", "取消", "删除"));
                    dlg.setActionListener(new CustomAlertDialogFragment.ActionListener() {
                        @Override
                        public void onNegative() {
                        }


                        @Override
                        public void onPositive() {

                            // Clears the cache entry and the database row for the login number,
                            // then has AlarmService drop the alarm through "deleteId" with
                            // confPreTime 0.
                            PreAlarmCache.remove(alarmKey);

                            ConfPreAlarmDb.deleteConfPreAlarm(UserPreferences.getLoginTel(), alarmKey);

                            Intent intent = new Intent();
                            intent.putExtra("deleteId", alarmKey);
                            intent.putExtra("confPreTime", 0L);
                            intent.putExtra("isFromUser", true);
                            intent.setClass(ConfPreAlarmActivity.this, AlarmService.class);
                            startService(intent);

                            closeActivity();

                        }
                    });

                    dlg.show(getFragmentManager(), "delete_alarm_dialog");
                }
            });

            dlgBuilder.build().show();


            return;
        }


        if ( !UserPreferences.isAuth() ) {
            LoginPromptDialogFragment.newInstance("", "").show(getFragmentManager(), "auth-tel-tip-dialog");

            return;
        }


        if ( contacts.size() <= 3 ) {
            showToast("未添加成员");
            return;
        }

        if ( alarmTime <= System.currentTimeMillis() + 30*1000L ) {
            showToast("预约时间间隔太短，请重新设置");
            return;
        }

        // Works on a copy, so removing the fixed entries for the default theme leaves the shown
        // list intact.
        List<ContactEntity> members = new LinkedList<>(contacts);

        // An empty theme is replaced by member names: "我" at index 0 and the two trailing tiles
        // are removed, and the names are sorted by pinyin and joined with "、". For example,
        // members 王 and 李 give "李、王". With a theme already set, members keeps every entry.
        if ( themeText.getText().toString().isEmpty() ) {
            members.remove(0);
            members.remove( members.size() -1 );
            members.remove( members.size() -1 );


            List<String> names = new LinkedList<>();
            for (ContactEntity contact : members) {
                names.add(contact.name);
            }

            List<String> sortedNames = ConfCache.sortByPinyin(names);


            themeText.setText(StringUtils.join(sortedNames.toArray(new String[sortedNames.size()]), "、"));
        }

        // The members' numbers, minus the login number and comma-joined, become the stored
        // participant list.
        String[] tels = ContactCache.telsExcluding(members, new LinkedList<String>(){{ add(UserPreferences.getLoginTel()); }});
        String joinedTels = StringUtils.join(tels, ",");

        int flag = 0x1122;

        final ConfPreAlarmEntity entity;
        boolean ok = false;

        // Editing reuses the original key and updates the row; a new reservation takes
        // PreAlarmCache.nextId() and is inserted. The cache changes only after the database call
        // reports success.
        if ( editing ) {
            entity = ConfPreAlarmEntity.createEntity(
                    preAlarmEntity.key,
                    joinedTels,
                    alarmTime,
                    themeText.getText().toString(),
                    UserPreferences.getLoginTel(),
                    flag,
                    false
            );

            ok = ConfPreAlarmDb.updateConfPreAlarm(entity);

        } else {
            entity = ConfPreAlarmEntity.createEntity(
                    PreAlarmCache.nextId(),
                    joinedTels,
                    alarmTime,
                    themeText.getText().toString(),
                    UserPreferences.getLoginTel(),
                    flag,
                    false
            );

            ok = ConfPreAlarmDb.insertConfPreAlarm(entity);
        }


        if ( ok ) {
            if ( editing ) {
                PreAlarmCache.replace(entity);
            } else {
                PreAlarmCache.put(entity);
            }

            Intent intent = new Intent();
            intent.putExtra("confPreTheme", (themeText.getText()==null?"":themeText.getText().toString()));
            intent.putExtra("confPreId", entity.key );
            intent.putExtra("isFromUser", true);
            // AlarmService gets the time parsed back from the date and time labels with
            // "yyyy-MM-dd HH:mm", so it is exact to the minute; labels showing 09:30 give that
            // day's 09:30:00 in milliseconds.
            intent.putExtra("confPreTime", DateUtils.format(dateText.getText().toString()+" "+timeText.getText().toString(), "yyyy-MM-dd HH:mm"));
            intent.setClass(this, AlarmService.class);
            startService(intent);

            //第一次创建预约充修改预约时会提醒
            if (UserPreferences.getDefaultFlag()){

                CustomAlertDialog.Params params = new CustomAlertDialog.Params(permissionTipText, "不再提醒", "确定");
                params.setTitle("重要信息");
                params.setTitleColor(CustomAlertDialog.Params.COLOR_BRAND);
                params.setTextSize(17);
                params.setGravity(Gravity.START);
                params.setPaddingLeft(30);
                params.setPaddingRight(30);
                params.setPositiveTextColor(CustomAlertDialog.Params.COLOR_GRAY_DARK);


                CustomAlertDialogFragment cdf = CustomAlertDialogFragment.newInstance(params);
                cdf.cancelable = false;

                cdf.setActionListener(new CustomAlertDialogFragment.ActionListener() {
                    @Override
                    public void onNegative() {

                        UserPreferences.setDefaultFlag(false);
                        closeActivity();
                    }

                    @Override
                    public void onPositive() {

                        closeActivity();
                    }
                });

                cdf.show(getFragmentManager(), "confPreHint");

            }else{
                closeActivity();
            }

            return;
        }

        // After a failed insert or update nothing is cached and the screen stays open for another
        // try.
        showToast("添加失败！");

    }

    public void onClickSettingConfMembs(View view) {
        if ( isCreateMode() ) {
            selectContacts();
        }
    }

    /**
     * Editable only in create or edit mode. An empty entry clears the theme, which makes saving
     * fall back to member names. A non-empty entry is kept only if RegexUtils.isNoWhitespaceToken
     * accepts it; otherwise the old text stays and a toast explains.
     */
    public void onClickThemeBtn(View view) {
        if ( !isCreateMode() ) {
            return;
        }

        CustomInputDialog.Param param = new CustomInputDialog.Param("编辑主题名称", "请输入主题名称", "最多输入16个字", "取消", "保存", themeText.getText().toString());
        CustomInputDialogFragment inputDialog = CustomInputDialogFragment.newInstance(param);
        inputDialog.setInputListener(new CustomInputDialogFragment.InputListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onInput(String value) {
                if ( value.isEmpty() ) {
                    themeText.setText(value);
                    return;
                }

                if( RegexUtils.isNoWhitespaceToken(value) ) {
                    themeText.setText(value);
                } else {
                    showToast("主题名称不规范，请输入合适的主题名称");
                }
            }
        });

        inputDialog.show(getFragmentManager(), "theme_txt_edit");
    }


    public void onClickDateTimeBtn(View view) {
        if( !isCreateMode() ) {
            return;
        }

        WheelDatePickerDialog dlg = new WheelDatePickerDialog(this);
        dlg.show();
        dlg.setOnDateSelectedListener(new WheelDatePickerDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String date, String hour, String minute) {
                // The picker date is parsed as yyyyMMdd with seconds fixed at 00; hour "09" and
                // minute "30" give "<date> 09:30:00". Both labels are redrawn from the parsed
                // alarmTime.
                String value = date + " " + hour + ":" + minute + ":00";
                alarmTime = DateUtils.format(value, "yyyyMMdd HH:mm:ss");

                dateText.setText(DateUtils.format(alarmTime, "yyyy-MM-dd"));
                timeText.setText(DateUtils.format(alarmTime, "HH:mm"));
            }
        });
    }


    /**
     * Needs a login and, in create mode, at least one member. Recipients are every number in
     * contacts except the login number. The body is the stored template with [telno], [name],
     * [time], [theme] and [calltelno] replaced, or a built-in sentence when the template is empty.
     */
    public void onClickSmsNotify(View view){

        if ( !UserPreferences.isAuth() ) {
            LoginPromptDialogFragment.newInstance("", "").show(getFragmentManager(), "auth-tel-tip-dialog");

            return;
        }


        if ( isCreateMode() && contacts.size() <= 3 ) {
            showToast("未添加成员");
            return;
        }

        //发送短信，将contacts转换为String[]
        String[] tels = ContactCache.telsExcluding(contacts, new LinkedList<String>(){{ add(UserPreferences.getLoginTel()); }});



        Set<String> incomingPhones = UserPreferences.getIncomingPhones();

        // Used when no incoming numbers are stored; otherwise each stored number is followed by a
        // space, so two numbers A and B give "A B ".
        String callTelNo = "000-00000000";

        if ( incomingPhones != null && incomingPhones.size() > 0 ) {
            callTelNo = "";

            for(String phone : incomingPhones) {
                callTelNo += phone + " ";
            }
        }

        String loginTel = UserPreferences.getLoginTel();
        String userName = UserPreferences.getUserName(UserPreferences.getLoginTel());

        // The pattern starts with a space, so the time enters the message with a leading space.
        String time = DateUtils.format(alarmTime, " yyyy 年 MM 月 dd 日 HH 点 mm 分");
        String theme = themeText.getText().toString();



        String message = UserPreferences.getAppointmentSms();

        if ( !message.isEmpty() ) {
            message = message.replace("[telno]", loginTel);
            message = message.replace("[name]", userName);
            message = message.replace("[time]", time);
            message = message.replace("[theme]", theme);
            message = message.replace("[calltelno]", callTelNo);
        } else {
            message = "我("+loginTel+")"+userName+",正在使用小会预约电话会议，邀您于"+time+"准时参会，会议主题为\""+theme+"\",请届时接听来电显示为"+callTelNo+"的小会来电。";
        }

        MessageSender.sendSms(this, tels, message);
    }


    /**
     * Create mode dials at once after the login and member checks. In view mode a reservation due
     * within 20 minutes, or already past, dials at once and a later one asks first. For example,
     * preTime = now + 10 min is below now + 20 min and dials, while now + 1 h shows the confirm
     * dialog.
     */
    public void onClickDialBtn(View view) {

        if ( !UserPreferences.isAuth() ) {
            LoginPromptDialogFragment.newInstance("", "").show(getFragmentManager(), "auth-tel-tip-dialog");

            return;
        }


        if ( isCreateMode() && contacts.size() <= 3 ) {
            showToast("未添加成员");
            return;
        }


        if ( isCreateMode() ) {
            startDialConference();
            return;
        }


        if ( preAlarmEntity.preTime < System.currentTimeMillis() + 20*60*1000L ) {
            startDialConference();
            return;
        }


        CustomAlertDialogFragment dlg = CustomAlertDialogFragment.newInstance(new CustomAlertDialog.Params("确认提前发起通话？", "取消", "确定"));
        dlg.setActionListener(new CustomAlertDialogFragment.ActionListener() {
            @Override
            public void onNegative() {

            }

            @Override
            public void onPositive() {
                startDialConference();
            }
        });

        dlg.show(getFragmentManager(), "prompt_pre_dial");
    }

    /**
     * Builds the call list from contacts, skipping entries with an empty tel and the login number.
     * It groups, sorts and timestamps the list and hands it to ConfPrepareActivity as "raw_data".
     * The alarm key goes along only in mode 0, so an edit in progress sends none.
     */
    private void startDialConference() {

        Collection<ContactEntity> members = new LinkedList<>();

        String loginTel = UserPreferences.getLoginTel();

        for(ContactEntity contact : contacts) {
            if(contact.tel.isEmpty() || contact.tel.contentEquals(loginTel) ) {
                continue;
            }

            members.add(contact);
        }

        Collection<ContactEntity> sortedMembers = ContactCache.groupAndSort(members);

        for(ContactEntity contact : sortedMembers) {
            contact.setUpdateTime(System.currentTimeMillis());
        }

        Bundle bundle = new Bundle();

        if (!isCreateMode() && preAlarmEntity!=null)
            bundle.putInt("conf_pre_dial_alarmKey", preAlarmEntity.key);

        bundle.putParcelableArrayList("raw_data", new ArrayList<>(sortedMembers));
        bundle.putString("which", CallRecordDetailsActivity.class.getSimpleName());

        launchActivity(ConfPrepareActivity.class, bundle);
    }

    /**
     * True after switchToEdit; the save path then updates the existing key instead of inserting,
     * and the flag survives recreation through onSaveInstanceState.
     */
    private boolean editing = false;

    private GroupGridAdapter contactAdapter;

    /**
     * The one list shared with the adapter; handlers change it in place and notify the adapter,
     * and it is never reassigned.
     */
    private final ArrayList<ContactEntity> contacts = new ArrayList<>(20);

    /**
     * Turns the view into an edit without reloading, and needs initViews to have run because it
     * touches the views and adapter. The old "我" at index 0 is removed before addDefaultContacts
     * inserts a new one and both tiles, so exactly one "我" remains.
     */
    private void switchToEdit() {
        editing = true;
        createAlarmMode = 1;


        // isCreateMode is true at this point, so the title is always "编辑预约".
        titleText.setText(isCreateMode() ? "编辑预约" : "预约详情");

        rightButtonText.setText( isCreateMode() ? "完成" : "");

        if ( isCreateMode() ) {
            rightButtonText.setCompoundDrawables(null, null, null, null);
        }

        contacts.remove(0);
        addDefaultContacts();

        contactAdapter.showTitle = isCreateMode();
        contactAdapter.notifyDataSetChanged();
        settingMembersItem.setVisibility(isCreateMode() ? View.VISIBLE :View.GONE);
    }
}

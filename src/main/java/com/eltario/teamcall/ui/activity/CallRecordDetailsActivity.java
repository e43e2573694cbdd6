/*
 * Shows one past conference call. onCreate restores the ConfEntity, loads its log rows from
 * ConfDetailDb and turns each row's number into a ContactEntity, and initViews then binds those
 * contacts and rows to a grid and a list. The contacts list is shared with both adapters, and
 * loadContacts rebuilds it in place when the screen restarts. Renaming saves a per-call alias,
 * then renames a stored group with the same members or offers to create one through GroupApi.
 * Recording playback is requested from PlayerService by intents and tracked through MusicReceiver
 * broadcasts.
 */
package com.eltario.teamcall.ui.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.eltario.android.utils.DateUtils;
import com.eltario.android.utils.LogUtil;
import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.sms.MessageSender;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.db.ConfAliasDao;
import com.eltario.teamcall.bussiness.db.ConfDetailDb;
import com.eltario.teamcall.bussiness.db.GroupMemberDb;
import com.eltario.teamcall.bussiness.db.GroupNavDb;
import com.eltario.teamcall.bussiness.db.GroupOptDb;
import com.eltario.teamcall.bussiness.db.meta.ConfEntity;
import com.eltario.teamcall.bussiness.db.meta.ConfLogEntity;
import com.eltario.teamcall.bussiness.db.meta.ConfMemberName;
import com.eltario.teamcall.bussiness.db.meta.GroupEntity;
import com.eltario.teamcall.bussiness.db.meta.GroupMemberEntity;
import com.eltario.teamcall.bussiness.db.meta.GroupOptMeta;
import com.eltario.teamcall.bussiness.group.service.GroupApi;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.adapter.CallDetailsAdapter;
import com.eltario.teamcall.ui.adapter.CallDetailsAdapter2;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.cache.GroupCache;
import com.eltario.teamcall.ui.cache.MetaCache;
import com.eltario.teamcall.ui.customview.CustomGridView;
import com.eltario.teamcall.ui.customview.CustomListView;
import com.eltario.teamcall.ui.dialog.CustomAlertDialog;
import com.eltario.teamcall.ui.dialog.CustomInputDialog;
import com.eltario.teamcall.ui.dialogs.CustomAlertDialogFragment;
import com.eltario.teamcall.ui.dialogs.CustomInputDialogFragment;
import com.eltario.teamcall.ui.dialogs.LoginPromptDialogFragment;
import com.eltario.teamcall.ui.dialogs.SingleItemDialogFragment;
import com.eltario.teamcall.ui.service.PlayerService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CallRecordDetailsActivity extends BasicActivity {

    /**
     * Conference being shown. It comes from the "conf_flag" extra on first launch, or from the
     * "conf" key written by onSaveInstanceState after recreation.
     */
    private ConfEntity conf = null;

    /**
     * Log rows of this conference for the logged-in number; both the record list and the member
     * list are derived from them.
     */
    private ConfLogEntity[] records = null;
    /**
     * User-chosen name for this conference, kept in ConfAliasDao and mirrored in MetaCache.metaMap
     * under conf.confSid; null while no name is set.
     */
    private ConfMemberName groupAlias = null;

    private TextView groupNameText;
    private CustomListView recordList;
    private CustomGridView memberGrid;
    private CallDetailsAdapter2 recordAdapter;
    private CallDetailsAdapter memberAdapter;
    private String selfNumber;// 登录人手机号码

    /**
     * Member list shown in the grid: one entry per distinct number, with the conference master
     * first and, when different, the logged-in user second. The same list object is passed to both
     * adapters.
     */
    private List<ContactEntity> contacts;
    private TextView titleText;
    private TextView timeText;

    private RelativeLayout callRecordingLayout;
    private MusicReceiver musicReceiver;

    private ImageView playButton;
    /**
     * Playback flags set by the play button and by MusicReceiver. playing mirrors the last
     * "isPlaying" broadcast, readyToPlay stays true until a start request is sent, and playError
     * stays set from an error broadcast until resumeAfterError runs.
     */
    private boolean playing;
    /**
     * Last position reported by a "current" broadcast; resumeAfterError sends it back as
     * "errorTime".
     */
    private int playPosition;
    private boolean readyToPlay = true;
    /**
     * Set once a "duration" broadcast arrives; only after that does the recording screen receive
     * duration and isPlayed.
     */
    private boolean durationKnown;
    private int duration;
    private boolean playError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_details);

        // The receiver is registered before any of the early finishes below, so onDestroy can
        // unregister it on every path.
        musicReceiver = new MusicReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltario.action.music.current");
        filter.addAction("com.eltario.action.music.duration");
        filter.addAction("com.eltario.action.music.error");
        registerReceiver(musicReceiver, filter);

        // On first launch the conference comes from the intent; after recreation it comes from the
        // state saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            if (getIntent() == null || !getIntent().hasExtra("conf_flag")) {
                showToast("");
                if (!this.isFinishing()) {
                    finish();
                }
                return;
            }

            conf = getIntent().getParcelableExtra("conf_flag");
        } else {
            conf = savedInstanceState.getParcelable("conf");
        }

        // With no conference or no log rows there is nothing to show, so the screen closes before
        // initViews runs; contacts and phoneNumbers then stay null, which onDestroy allows for.
        if (conf == null) {
            showToast("");
            if (!this.isFinishing()) {
                finish();
            }
            return;
        }

        records = ConfDetailDb.queryConfDetails(UserPreferences.getLoginTel(), conf.confSid);
        if (records.length == 0) {
            showToast("");
            if (!this.isFinishing()) {
                finish();
            }
            return;
        }
        selfNumber = UserPreferences.getLoginTel();
        String[] phones = RegexUtils.split(conf.tels, ",");
        // Example: tels "A,B,C" with self number B leaves phoneNumbers as [A, C]; remove drops
        // only the first matching entry.
        phoneNumbers = new LinkedList<>(Arrays.asList(phones));
        Arrays.sort(phones);
        if (MetaCache.metaMap.containsKey(conf.confSid)) {
            groupAlias = MetaCache.metaMap.get(conf.confSid);
        }

        // phoneNumbers存储除了登录人手机号码外与登录人通话的人（包括创建人和其他接收到请求的人）的手机号码
        phoneNumbers.remove(selfNumber);
        List<ContactEntity> datas = new LinkedList<>();

        // 遍历所有与登录人通话的记录
        for (ConfLogEntity record : records) {
            ContactEntity contact = ContactCache.findByTel(record.tel);// 根据手机号从手机联系人中查询
            if (contact == null) {// 联系人中不包含该手机号码 则通话记录的名字显示手机号码
                contact = new ContactEntity(record.tel, record.tel);
                contact.setAvatar(ContactCache.avatarFor(contact.sortKey));
                contact.setStranger(true);
            } else {
                contact.setAvatar(ContactCache.avatarFor(contact.sortKey));
                contact.setStranger(false);
            }

            // This check runs after the lookup, so the self entry loses its name and its stranger
            // flag whether or not the number was in the phone book.
            if (contact.tel.contentEquals(this.selfNumber)) {// 登录人自己
                contact.name = "";
                contact.setStranger(false);
            }
            datas.add(contact);
        }
        contacts = new LinkedList<>();
        // Duplicates by number are removed before grouping and sorting, so a number with several
        // log rows appears once in the grid.
        contacts.addAll(ContactCache.groupAndSort(ContactCache.distinctByTel(datas)));

        int size = contacts.size();
        // 将主持人通话记录移到首位
        int index = 0;
        // Linear search for the master's number. If nothing matches, index stays 0 and the order
        // is unchanged. Example: [C, M, S] with master M becomes [M, C, S].
        for (int i = 0; i < size; i++) {
            if (contacts.get(i).tel.contentEquals(conf.confMasterTel)) {
                index = i;
                break;
            }
        }
        contacts.add(0, contacts.remove(index));

        // 将登录人通话记录移到第二位
        if (!selfNumber.contentEquals(conf.confMasterTel)) {
            index = 0;
            // The size taken earlier still holds, because the first move paired a remove with an
            // add. Example: [M, C, S] with self S becomes [M, S, C].
            for (int i = 0; i < size; i++) {
                if (contacts.get(i).tel.contentEquals(selfNumber)) {
                    index = i;
                    break;
                }
            }
            contacts.add(1, contacts.remove(index));
        }
        // initViews reads contacts, records, conf and groupAlias, so it must run after all of them
        // are set.
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the conference is saved; records and members are reloaded from the database in
        // onCreate.
        outState.putParcelable("conf", conf);
    }

    public void initViews() {
        titleText = (TextView) findViewById(R.id.activity_call_record_details_nav_top_title);
        // The title shows the number of distinct members, the logged-in user included.
        titleText.setText("" + contacts.size() + "");

        memberGrid = (CustomGridView) findViewById(R.id.activity_call_record_details_grid_View);
        memberAdapter = new CallDetailsAdapter(contacts, this.getHostContext(), selfNumber, conf.confMasterTel);
        memberGrid.setAdapter(memberAdapter);
        memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Tapping the logged-in user's own tile does nothing; any other member opens
                // ContactDetailsActivity with that contact.
                ContactEntity c = contacts.get(position);
                if (c.tel.contentEquals(selfNumber)) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable("contact_extra", c);
                launchActivity(ContactDetailsActivity.class, bundle);
            }
        });

        recordList = (CustomListView) findViewById(R.id.activity_call_record_details_list_View);
        recordAdapter = new CallDetailsAdapter2(records, contacts, this.getHostContext(), conf.confMasterTel, selfNumber);
        recordList.setAdapter(recordAdapter);

        timeText = (TextView) findViewById(R.id.activity_call_record_details_time_txt);
        // The start time is followed by one of two labels, chosen by whether confMbMode equals 1.
        timeText.setText(DateUtils.format(conf.startTime, "") + "   " + (conf.confMbMode == 1 ? "" : ""));
        TextView descText = (TextView) findViewById(R.id.activity_call_record_details_time_desc);
        descText.setText(conf.confLogDesc);
        groupNameText = (TextView) findViewById(R.id.activity_call_record_details_group_name);
        if (groupAlias != null) {
            groupNameText.setText(groupAlias.name);
        }
        findViewById(R.id.activity_call_record_details_group_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input dialog is prefilled with the current alias, or left blank when none is
                // set.
                CustomInputDialogFragment.newInstance(new CustomInputDialog.Param("",
                        "",
                        "最多输入16个字",
                        "",
                        "",
                        groupAlias == null ? "" : groupAlias.name))
                        .setInputListener(new CustomInputDialogFragment.InputListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onInput(String inputText) {
                                // Empty input removes the alias from the label, the database and
                                // the cache; it does nothing when no alias exists.
                                if (inputText.isEmpty()) {
                                    if (groupAlias != null) {
                                        groupAlias = null;
                                        groupNameText.setText("");
                                        ConfAliasDao.deleteAlias(conf.user, conf.confSid);
                                        MetaCache.metaMap.remove(conf.confSid);
                                    }
                                } else {
                                    // Entering the same name again is rejected before any database
                                    // or server work.
                                    if (groupAlias != null && inputText.contentEquals(groupAlias.name)) {
                                        showToast("群组名相同，请输入不同群组名");
                                        return;
                                    }
                                    // Only input accepted by RegexUtils.isNoWhitespaceToken is
                                    // saved; anything else gets a toast and leaves the alias
                                    // unchanged.
                                    if (RegexUtils.isNoWhitespaceToken(inputText)) {
                                        saveGroupName(inputText);
                                    } else {
                                        showToast("群组名不规范，请输入合适的群组名");
                                    }
                                }
                            }
                        })
                        .show(getFragmentManager(), "update-conf-alias");
            }
        });

        // PlayerService.mediaPlayer is a static field shared with the service, so the flags start
        // from its current state. When it is null the field defaults apply: playing false and
        // readyToPlay true.
        if (PlayerService.mediaPlayer != null) {
            if (PlayerService.mediaPlayer.isPlaying()) {
                readyToPlay = false;
                playing = true;
            } else {
                playing = false;
                readyToPlay = true;
            }
        }
        callRecordingLayout = (RelativeLayout) findViewById(R.id.activity_call_record_details_callRecording);
        // The recording entry is shown only when the recording URL is non-null and non-empty.
        if (conf.confRecordUrl != null && !conf.confRecordUrl.isEmpty()) {
            callRecordingLayout.setVisibility(View.VISIBLE);
        } else {
            callRecordingLayout.setVisibility(View.GONE);
        }

        callRecordingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CallRecordDetailsActivity.this, CallRecordingActivity.class);
                // Duration and isPlayed are passed only after MusicReceiver has seen a duration
                // broadcast.
                if (durationKnown) {
                    intent.putExtra("duration", duration);
                    intent.putExtra("isPlayed", true);
                }
                intent.putExtra("confrecordurl", conf.confRecordUrl);
                startActivity(intent);
            }
        });

        playButton = (ImageView) findViewById(R.id.activity_call_record_details_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of checks matters. A playing player is paused, a player that was never
                // started is started, and a failed one resumes from the last position. In the
                // remaining case (started, but neither playing nor failed) the same msg 2 request
                // as pausing is sent, so PlayerService decides what happens.
                if (playing) {
                    pausePlayback();
                } else if (readyToPlay) {
                    startPlayback();
                } else if (playError) {
                    resumeAfterError();
                } else {
                    pausePlayback();
                }
            }
        });
    }

    /**
     * Asks PlayerService (msg 3) to recover at playPosition and clears playError so later taps
     * stop taking this path. The loading shown here is dismissed by the next duration or error
     * broadcast.
     */
    private void resumeAfterError() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra("msg", 3);
        intent.putExtra("errorTime", playPosition);
        startService(intent);
        playError = false;
        showLoading("");
    }

    /**
     * Sends msg 2 to PlayerService. No local flag changes here; playing is updated by the next
     * "current" broadcast.
     */
    private void pausePlayback() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra("msg", 2);
        startService(intent);
    }

    /**
     * Sends msg 1 with the recording URL and clears readyToPlay, so later taps never start
     * playback a second time. The loading is dismissed by a duration or error broadcast.
     */
    private void startPlayback() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra("msg", 1);
        intent.putExtra("confrecordurl", conf.confRecordUrl);
        startService(intent);
        readyToPlay = false;
        showLoading("");
    }

    /**
     * Stores the alias, inserting it on first use and updating it afterwards. It then looks for a
     * stored group whose members match this call's members: a match is renamed on the server,
     * otherwise the user is asked whether to create a group.
     */
    private void saveGroupName(String name) {
        groupNameText.setText(name);
        if (groupAlias == null) {
            groupAlias = new ConfMemberName(selfNumber, conf.confSid, name);
            ConfAliasDao.insertAlias(groupAlias);
            MetaCache.metaMap.put(conf.confSid, groupAlias);
        } else {
            groupAlias.name = name;
            ConfAliasDao.updateAlias(groupAlias);
        }
        // Member numbers of this call, including the logged-in number, because contacts holds the
        // self entry.
        List<String> tels = new ArrayList<>();
        for (ContactEntity c : contacts) {
            tels.add(c.tel);
        }
        Collections.sort(tels);
        GroupEntity[] navs = GroupNavDb.queryGroupNavs(UserPreferences.getLoginTel());

        boolean update = false;
        for (GroupEntity nav : navs) {
            String[] memberTels = nav.members.split(",");
            List<String> list = new ArrayList<>();
            Collections.addAll(list, memberTels);
            Collections.sort(list);
            // Match test: equal counts and every call number present. Example: call numbers [A, B,
            // S] match a group stored as "S,A,B", while "A,B" fails on count. Only the first match
            // is renamed.
            if ((tels.size() == list.size()) && list.containsAll(tels)) {
                renameGroup(nav, name);
                update = true;
                break;
            }
        }

        // With no matching group, only the alias changes unless the user confirms; confirming
        // creates a group from the same numbers.
        if (!update) {
            CustomAlertDialog.Params param = new CustomAlertDialog.Params(
                    "选择\"取消\"仅修改通话记录名称,不会生成群组，如需同步生成群组请选择\"确定\"",
                    "",
                    "");
            param.setTitle("");
            param.setTextSize(15);
            param.setGravity(Gravity.START);
            param.setPaddingLeft(40);
            param.setPaddingRight(40);
            param.setTextColor(CustomAlertDialog.Params.COLOR_BLACK);
            CustomAlertDialogFragment.newInstance(param).setActionListener(new CustomAlertDialogFragment.ActionListener() {
                @Override
                public void onNegative() {

                }

                @Override
                public void onPositive() {
                    createGroup(name, tels);
                }
            }).show(getFragmentManager(), "add-group-prompt");
        }
    }

    /**
     * Creates the group on the server and, on success, mirrors it into the local group tables and
     * GroupCache.
     */
    private void createGroup(final String groupName, final List<String> tels) {
        final String[] phones = new String[tels.size()];
        for (int i = 0; i < tels.size(); i++) {
            phones[i] = tels.get(i);
        }
        GroupApi.addGroup(groupName, phones, new ApiCallback<JsonElement>() {
            @Override
            public void onSuccess(JsonElement data) {
                // The new group id is read from the "groupid" field of the response object.
                String sid = data.getAsJsonObject().getAsJsonPrimitive("groupid").getAsString();
                long time = System.currentTimeMillis();

                // Builds the sorted, comma-joined member string; for example [B, A] gives "A,B".
                // The trailing comma is removed by its index, so this needs at least one number.
                StringBuilder tel = new StringBuilder(phones.length * 12);
                Arrays.sort(phones);
                for (String ph : phones) {
                    tel.append(ph).append(",");
                }
                tel.deleteCharAt(tel.lastIndexOf(","));

                int mem = phones.length;
                GroupEntity groupNav = GroupEntity.createEntity(sid, groupName, "", UserPreferences.getLoginTel(), tel.toString().trim(), mem);
                boolean navInserted = GroupNavDb.insertGroupNav(groupNav);
                // One member row per number, each tied to the new group id and the logged-in
                // number.
                GroupMemberEntity[] member = new GroupMemberEntity[mem];
                for (int i = 0; i < mem; i++) {
                    member[i] = GroupMemberEntity.createEntity(sid, 1, phones[i], UserPreferences.getLoginTel());
                }
                boolean membersInserted = GroupMemberDb.insertGroupMembers(member);
                GroupOptMeta[] optMetas = new GroupOptMeta[1];
                optMetas[0] = GroupOptMeta.createEntity(sid, "群组创建成功", DateUtils.formatTime(time), time, UserPreferences.getLoginTel());
                boolean optsInserted = GroupOptDb.insertGroupOpts(optMetas);
                // GroupCache is updated only when all three inserts report success. The list is
                // re-sorted and its contents are replaced in place instead of reassigning the
                // field.
                if (navInserted && membersInserted && optsInserted) {
                    GroupCache.groups.add(groupNav);
                    GroupCache.groupsById.put(groupNav.groupId, groupNav);
                    List<GroupEntity> sortedGroups = new LinkedList<>();
                    sortedGroups.addAll(GroupCache.sortGroups(GroupCache.groups));
                    GroupCache.groups.clear();
                    GroupCache.groups.addAll(sortedGroups);
                } else {
                    showToast("");
                }

            }

            @Override
            public void onError(ApiResult result) {
                // Shows the server message and dismisses any loading indicator.
                showToast(result.getMessage());
                dismissLoading();
            }
        });
    }

    /**
     * Renames a matched group on the server. Only after success is the stored version bumped and
     * the name written to the entity, the cached entry and GroupNavDb.
     */
    private void renameGroup(final GroupEntity group, final String name) {
        GroupApi.updateGroupInfo(group.groupId, name, new ApiCallback<JsonElement>() {
            @Override
            public void onSuccess(JsonElement data) {

                incrementGroupVersion();
                String oldName = group.name;
                group.name = name;
                GroupCache.groupsById.get(group.groupId).name = group.name;
                // If the database write fails, the old name goes back into both the entity and the
                // cached entry, so memory matches the stored row.
                boolean mRet = GroupNavDb.updateGroupNav(group);
                if (!mRet) {
                    group.name = oldName;
                    GroupCache.groupsById.get(group.groupId).name = group.name;
                }
            }

            @Override
            public void onError(ApiResult result) {
                showToast(result.getMessage());
            }
        });
    }

    /**
     * Bumps the group version stored for the logged-in number; for example 7 becomes 8.
     */
    private void incrementGroupVersion() {
        String tel = UserPreferences.getLoginTel();
        long version = UserPreferences.getGpVersion(tel);
        version++;
        UserPreferences.setGpVersion(tel, version);
    }

    /**
     * Only option 0 does anything: it builds an SMS and sends it to phoneNumbers, which holds the
     * call's numbers minus the logged-in one.
     */
    public void onMenuClick(View v) {
        SingleItemDialogFragment.newInstance("")
                .setOptionListener(new SingleItemDialogFragment.OptionListener() {
                    @Override
                    public void onOptionSelected(int position) {
                        switch (position) {
                            case 0:
                                String tel = UserPreferences.getLoginTel();
                                String name = UserPreferences.getUserName(UserPreferences.getLoginTel());

                                StringBuilder tels = new StringBuilder("");
                                // Incoming numbers are joined with a space after each, in the
                                // set's iteration order; {A, B} gives "A B ".
                                Set<String> allCallTel = UserPreferences.getIncomingPhones();
                                if (allCallTel != null && allCallTel.size() > 0) {
                                    for (String calltel : allCallTel) {
                                        tels.append(calltel).append(" ");
                                    }
                                }

                                // A non-empty custom template wins: [telno], [name] and
                                // [calltelno] are replaced by the user's number, the user name and
                                // the joined incoming numbers. Otherwise a fixed format is filled
                                // with the same values.
                                String otherSms = UserPreferences.getOtherSms();
                                String sms = otherSms.isEmpty()
                                        ? String.format(Locale.getDefault(),
                                        "",
                                        tel,
                                        name,
                                        "",
                                        "",
                                        tels.toString(),
                                        "")
                                        : otherSms.replace("[telno]", tel).replace("[name]", name).replace("[calltelno]", tels.toString());

                                MessageSender.sendSms(getApplicationContext(),
                                        phoneNumbers.toArray(new String[0]),
                                        sms);
                                break;
                        }
                    }
                })
                .show(getFragmentManager(), "CallRecordDetailsActivity");
    }

    /**
     * Filled in onCreate from conf.tels, used as the SMS recipients in onMenuClick, and cleared in
     * onDestroy.
     */
    private List<String> phoneNumbers;//通话的联系人手机的集合

    public void onBackClick(View v) {
        if (!this.isFinishing()) {
            finish();
        }
    }

    /**
     * Without authorization a login prompt is shown instead. Otherwise every member with a
     * non-empty number other than the logged-in one is regrouped, stamped with the current time
     * and passed to ConfPrepareActivity, with "which" naming this screen as the source.
     */
    public void onMultiDialClick(View v) {
        if (!UserPreferences.isAuth()) {
            LoginPromptDialogFragment.newInstance("", "")
                    .show(getFragmentManager(), "auth-tel-tip-dialog");
            return;
        }
        List<ContactEntity> list = new LinkedList<>();
        for (ContactEntity c : contacts) {
            if (!c.tel.isEmpty() && !c.tel.contentEquals(selfNumber)) {
                list.add(c);
            }
        }
        Collection<ContactEntity> callList = ContactCache.groupAndSort(list);

        for (ContactEntity c : callList) {
            c.setUpdateTime(System.currentTimeMillis());
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("raw_data", new ArrayList<>(callList));
        bundle.putString("which", CallRecordDetailsActivity.class.getSimpleName());
        launchActivity(ConfPrepareActivity.class, bundle);
    }

    @Override
    protected void onDestroy() {
        // The lists are cleared and dropped. The null checks cover the early finishes in onCreate,
        // where they were never set.
        super.onDestroy();
        if (this.phoneNumbers != null) {
            this.phoneNumbers.clear();
            this.phoneNumbers = null;
        }
        if (this.contacts != null) {
            this.contacts.clear();
            this.contacts = null;
        }
        unregisterReceiver(musicReceiver);
        // The shared static player is stopped, released and nulled, and the service is stopped, so
        // playback ends with this screen.
        if (PlayerService.mediaPlayer != null) {
            PlayerService.mediaPlayer.stop();
            PlayerService.mediaPlayer.release();
            PlayerService.mediaPlayer = null;
            stopService(new Intent(this, PlayerService.class));
        }
    }

    /**
     * Pending contact reload started in onRestart; onPause disposes and clears it.
     */
    private Disposable loadSubscription;

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.debug("--------------------onRestart------------看谁先调用--------------------------");
        // Contacts are re-read only when READ_CONTACTS is granted; otherwise the member list keeps
        // its current entries and a toast asks for the permission.
        int perm = ContextCompat.checkSelfPermission(this.getHostContext(), Manifest.permission.READ_CONTACTS);
        if(perm == PackageManager.PERMISSION_GRANTED){
        loadSubscription = this.loadContacts();
        } else {
            showToast("无读取联系人权限，请开启权限");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.debug("--------------------onPause------------看谁先调用--------------------------");
        // Disposing here drops a reload that has not yet delivered, so its result never reaches
        // the lists after the screen is paused.
        if (this.loadSubscription != null) {
            if (!this.loadSubscription.isDisposed()) {
                this.loadSubscription.dispose();
            }
            this.loadSubscription = null;
        }
    }

    // 重新读取手机联系人并刷新成员显示
    private Disposable loadContacts() {
        // Reads and filters the phone's contacts on an io thread. Then, on the main thread, it
        // replaces ContactCache and rebuilds contacts with the same steps as onCreate, except that
        // avatars come from each record's drawable.
        return Observable.create(new ObservableOnSubscribe<Collection<ContactEntity>>() {
            @Override
            public void subscribe(ObservableEmitter<Collection<ContactEntity>> emitter) {
                emitter.onNext(ContactCache.filterValidTels(ContactCache.readLocalContacts(getHostContext())));

            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Collection<ContactEntity>>() {
                    @Override
                    public void accept(Collection<ContactEntity> localContacts) {

                        ContactCache.setContacts(localContacts);

                        List<ContactEntity> datas = new LinkedList<>();
                        for (ConfLogEntity record : records) {
                            ContactEntity contact = ContactCache.findByTel(record.tel);
                            if (contact == null) {
                                contact = new ContactEntity(record.tel, record.tel, record.drawable);
                                contact.setStranger(true);
                            } else {
                                contact.setAvatar(record.drawable);
                                contact.setStranger(false);
                            }

                            if (contact.tel.contentEquals(selfNumber)) {
                                contact.name = "";
                                contact.setStranger(false);
                            }

                            datas.add(contact);
                        }

                        // contacts is cleared and refilled rather than replaced, so the field
                        // keeps the list object passed to both adapters in initViews.
                        contacts.clear();

                        contacts.addAll(ContactCache.groupAndSort(ContactCache.distinctByTel(datas)));

                        int size = contacts.size();

                        int index = 0;
                        for (int i = 0; i < size; i++) {
                            if (contacts.get(i).tel.contentEquals(conf.confMasterTel)) {
                                index = i;
                                break;
                            }
                        }

                        contacts.add(0, contacts.remove(index));
                        // 将登录人移到第二位
                        if (!selfNumber.contentEquals(conf.confMasterTel)) {
                            index = 0;
                            for (int i = 0; i < size; i++) {
                                if (contacts.get(i).tel.contentEquals(selfNumber)) {
                                    index = i;
                                    break;
                                }
                            }
                            contacts.add(1, contacts.remove(index));
                        }

                        // Both adapters are notified once the rebuilt list is in place.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                memberAdapter.notifyDataSetChanged();
                                recordAdapter.notifyDataSetChanged();
                            }
                        });

                        LogUtil.debug("------------------------联系人重加载更新完成-----------------------");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors from the reading step are only logged, and the member list keeps
                        // its previous contents.
                        LogUtil.error(throwable);
                    }
                });
    }

    /**
     * Receives the three playback broadcasts registered in onCreate and updates the playback
     * fields and the play button.
     */
    class MusicReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.eltario.action.music.current":
                    // Every "current" broadcast carries the position and the playing state; the
                    // button icon follows the playing flag.
                    playPosition = intent.getIntExtra("current", 0);
                    playing = intent.getBooleanExtra("isPlaying", false);
                    if (playing) {
                        playButton.setImageResource(R.mipmap.icon_circle_pause);
                    } else {
                        playButton.setImageResource(R.mipmap.icon_circle_play);
                    }
                    break;
                case "com.eltario.action.music.duration":
                    // Records the duration for the recording screen and ends the loading shown by
                    // startPlayback or resumeAfterError.
                    durationKnown = true;
                    duration = intent.getIntExtra("duration", 0);
                    dismissLoading();
                    break;
                case "com.eltario.action.music.error":
                    // Setting playError makes the next tap on a started, non-playing player call
                    // resumeAfterError. The "what" extra picks between two toasts, with one value
                    // handled apart from the default.
                    playError = true;
                    dismissLoading();
                    int what = intent.getIntExtra("what", 0);
                    switch (what) {
                        case 261:
                            showToast("");
                            break;
                        default:
                            showToast("");
                            break;
                    }
                    break;
            }
        }
    }
}

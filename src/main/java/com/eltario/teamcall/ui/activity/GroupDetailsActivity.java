/*
 * Shows one call group's members as a five-column grid and lets the user add or remove members,
 * rename or delete the group, send an invitation SMS to all members and start a conference call.
 * Two kinds of group are handled. When tpartGroupId is non-empty, the group is kept only in the
 * local GroupModel table. Otherwise each change goes to GroupApi first and, on success, to
 * GroupNavDb, GroupMemberDb, GroupOptDb and GroupCache. contactList is the shared model behind the
 * adapter: the user's own tile comes first, then the sorted members, then the add tile and the
 * delete tile, and every position check depends on that layout.
 */
package com.eltario.teamcall.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.eltario.android.utils.DateUtils;
import com.eltario.android.utils.LogUtil;
import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.android.utils.sms.MessageSender;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.db.GroupMemberDb;
import com.eltario.teamcall.bussiness.db.GroupNavDb;
import com.eltario.teamcall.bussiness.db.GroupOptDb;
import com.eltario.teamcall.bussiness.db.meta.GroupEntity;
import com.eltario.teamcall.bussiness.db.meta.GroupMemberEntity;
import com.eltario.teamcall.bussiness.db.meta.GroupOptMeta;
import com.eltario.teamcall.bussiness.group.service.GroupApi;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.model.GroupModel;
import com.eltario.teamcall.ui.adapter.GroupGridAdapter;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.base.BasicApp;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.cache.GroupCache;
import com.eltario.teamcall.ui.dialog.CustomAlertDialog;
import com.eltario.teamcall.ui.dialog.CustomInputDialog;
import com.eltario.teamcall.ui.dialogs.ChoiceDialogFragment;
import com.eltario.teamcall.ui.dialogs.CustomAlertDialogFragment;
import com.eltario.teamcall.ui.dialogs.CustomInputDialogFragment;
import com.eltario.teamcall.ui.dialogs.LoginPromptDialogFragment;
import com.eltario.teamcall.ui.dialogs.ThreeItemWarningDialogFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GroupDetailsActivity extends BasicActivity {
    private GroupEntity group; //当前群组
    /**
     * A non-empty value marks a local group. Membership edits go straight to the GroupModel table,
     * while renaming the group, deleting it or removing its last member are refused.
     */
    private String tpartGroupId; // 本地化群组id
    private TextView titleView;
    private RecyclerView recyclerView;
    private GroupGridAdapter contactAdapter;

    /**
     * Matched in onActivityResult to pick up the contact picker's result; results with other codes
     * are ignored.
     */
    private final int contactRequestCode = 4117; // 选择联系人的请求码
    private Disposable contactSubscription;
    /**
     * Cleared in onActivityResult and set again in onPause; while it is false, onRestart skips
     * reloading the device contacts.
     */
    private boolean shouldLoadContacts = true;
    /**
     * The adapter's backing list. Index 0 is the user's own tile, the last two are the add and
     * delete tiles, and members sit between them, so size minus three is the number of other
     * members shown.
     */
    private final ArrayList<ContactEntity> contactList = new ArrayList<>(20);
    /**
     * Filled just before the picker opens with the entries that have a tel, keyed by tel.
     * addMembers compares the picker's result with it to find which members are new.
     */
    private final Map<String, ContactEntity> selectedContactMap = new HashMap<>();

    /**
     * True for a local group. An empty string counts as no id, so state restored with an empty id
     * is handled as an online group.
     */
    private boolean hasGroupId() {
        return tpartGroupId != null && !tpartGroupId.isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);

        // On a fresh start the group must come from the group_meta extra, or the screen closes.
        // The tpart_groupid_extra extra is optional, but when it is present an empty value also
        // closes the screen.
        if (savedInstanceState == null) {
            if (this.getIntent() != null) {
                if (this.getIntent().hasExtra("group_meta")) {
                    group = this.getIntent().getParcelableExtra("group_meta");
                } else {
                    showToast("选择群组失败，退出群组详情界面");
                    closeActivity();
                    return;
                }
                // 如果存在有群组这个字段
                if (this.getIntent() != null && this.getIntent().hasExtra("tpart_groupid_extra")) {
                    tpartGroupId = this.getIntent().getStringExtra("tpart_groupid_extra");
                    if ((tpartGroupId == null || tpartGroupId.isEmpty())) {
                        showToast("GROUP ID EXTRA ERROR");
                        closeActivity();
                        return;
                    }
                }
            }
        } else {
            // After recreation both values come back from the keys written in onSaveInstanceState;
            // a missing group is caught by the null check below.
            if (savedInstanceState.containsKey("mGroup")) {
                group = savedInstanceState.getParcelable("mGroup");
            }
            if (savedInstanceState.containsKey("mTPartLoclGroupId")) {
                tpartGroupId = savedInstanceState.getString("mTPartLoclGroupId", "");
            }
        }

        if (group == null) {
            showToast("选择群组失败，退出群组详情界面");
            closeActivity();
            return;
        } else {
            // Builds the member tiles from the stored member rows, skipping the user's own tel
            // (compared case-insensitively). A tel found in ContactCache reuses that contact; an
            // unknown tel becomes a stranger tile named by its number, with an avatar chosen from
            // its avatarKey.
            List<ContactEntity> tempList = new LinkedList<>();
            // 加载群组所有成员
            GroupMemberEntity[] members = GroupMemberDb.queryGroupMembers(group.groupId, UserPreferences.getLoginTel());
            // A null result from the member query counts as a failed load and closes the screen.
            if (members != null) {
                for (GroupMemberEntity m : members) {
                    if(m.tel.equalsIgnoreCase(UserPreferences.getLoginTel())) {
                        continue;
                    }
                    ContactEntity contact = ContactCache.findByTel(m.tel);
                    if (contact != null) {
                        contact.setStranger(false);
                    } else {
                        contact = new ContactEntity(m.tel, m.tel);
                        contact.setAvatar(ContactCache.avatarFor(contact.avatarKey));
                        contact.setStranger(true);
                    }
                    tempList.add(contact);
                }
            } else {
                showToast("选择群组失败，退出群组详情界面");
                closeActivity();
                return;
            }

            // Members are ordered by ContactCache.groupAndSort and each is stamped with the
            // current time before the fixed tiles are added around them.
            Collection<ContactEntity> sortedMembers = ContactCache.groupAndSort(tempList);
            for (ContactEntity te : sortedMembers) {
                te.setUpdateTime(System.currentTimeMillis());
            }

            contactList.clear();
            contactList.addAll(sortedMembers);
            // 加载结束

            addSelfAndActionEntries();
            setupViews();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These are the keys onCreate reads back when the activity is recreated.
        outState.putParcelable("mGroup", group);
        outState.putString("mTPartLoclGroupId", tpartGroupId);
    }

    /**
     * Completes the list layout: it puts the user's own tile at index 0 and appends the add and
     * delete tiles. It must run after the members are in contactList and before setupViews hands
     * the list to the adapter.
     */
    private void addSelfAndActionEntries() {
        ContactEntity self = new ContactEntity("我", ContactCache.defaultAvatar());
        self.setStranger(false);
        contactList.add(0, self);
        contactList.add(new ContactEntity("", R.mipmap.menu_tcall_add_user));
        contactList.add(new ContactEntity("", R.mipmap.menu_tcall_delete_user));
    }

    public void setupViews() {
        titleView = (TextView) findViewById(R.id.activity_group_details_nav_top_title);
        // The title shows the name followed by the member count in brackets, e.g. "Team (4)", and
        // every later change rewrites it in the same form.
        titleView.setText(group.name + " (" + group.memberCount + ")");
        recyclerView = (RecyclerView) findViewById(R.id.activity_group_details_recyclerview);
        // Five tiles per row; the decoration below pads each tile by 20 pixels on every side.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(20, 20, 20, 20);
            }
        });

        // The adapter shares contactList itself, so later edits to the list only show up after one
        // of the notify calls.
        contactAdapter = new GroupGridAdapter(contactList, this, UserPreferences.getLoginTel());
        recyclerView.setAdapter(contactAdapter);
        // Clicks are routed by position. The second-to-last tile opens the picker, the last
        // toggles delete mode and position 0 (the user) is ignored. Any other member opens its
        // details, or is removed when delete mode is on.
        contactAdapter.setItemListener(new GroupGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == contactList.size() - 2) { // 新增成员
                    if (UserPreferences.isAuth()) {
                        // Only entries with a non-empty tel are passed to the picker as already
                        // picked. The same set is copied into selectedContactMap so that
                        // addMembers can tell new picks from existing members.
                        ArrayList<ContactEntity> currentMembers = new ArrayList<>(); // 当前成员
                        for (ContactEntity ece : contactList) {
                            if (!ece.tel.isEmpty()) {
                                currentMembers.add(ece);
                            }
                        }
                        selectedContactMap.clear();
                        for (ContactEntity ect : currentMembers) {
                            selectedContactMap.put(ect.tel, ect);
                        }
                        Intent intent = new Intent(GroupDetailsActivity.this, SelectContactActivity.class);
                        intent.putParcelableArrayListExtra("picked", currentMembers);
                        intent.putExtra("mLaunchActivityExtra", GroupDetailsActivity.class.getSimpleName());
                        intent.putExtra("title_name", "选择联系人");
                        startActivityForResult(intent, contactRequestCode);
                    } else {
                        showToast("未登录，无法添加成员");
                    }
                    // Opening the picker, or being refused for lack of login, always leaves delete
                    // mode.
                    contactAdapter.setDeleteMode(false);
                    contactAdapter.notifyDataSetChanged();
                } else if (position == contactList.size() - 1) { // 删除成员
                    // A second tap on the delete tile leaves delete mode. Entering it needs a
                    // login and more than three entries, that is, at least one member besides the
                    // fixed tiles.
                    if (contactAdapter.deleteMode) {
                        contactAdapter.setDeleteMode(false);
                        contactAdapter.notifyDataSetChanged();
                    } else {
                        if (UserPreferences.isAuth()) { // 登录之后才能删除成员
                            if (contactList.size() > 3) { // 当前群组至少需要保留一个成员
                                contactAdapter.setDeleteMode(true);
                                contactAdapter.notifyDataSetChanged();
                            }
                        } else {
                            showToast("未登录，无法删除成员");
                        }
                    }
                } else if (position == 0) {// 默认第一个是用户自己，点击事件忽略
                } else { // 点击其他：删除模式下则是删除成员；非删除模式则为查看成员详情
                    // Outside delete mode, a tap opens ContactDetailsActivity with the tapped
                    // contact under contact_extra.
                    if (!contactAdapter.deleteMode) {
                        ContactEntity contact = contactList.get(position);
                        // 查看联系人信息
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("contact_extra", contact);
                        launchActivity(ContactDetailsActivity.class, bundle);
                    } else {
                        if (UserPreferences.isAuth()) {
                            // Four entries means only one member is left. A local group refuses to
                            // drop that member. An online group instead asks whether to dismiss
                            // the whole group, and the member itself is not removed.
                            if (contactList.size() == 4) { // 当前群组至少需要保留一个成员（这里表示当前群组只剩一个成员），或者提出解散群组或者退出群组
                                if (hasGroupId()) { // 已经有群组id的情况下，不能解散，默认最少有一个成员，也就是不能删除
                                    showToast("该群组至少需要一个成员");
                                    contactAdapter.setDeleteMode(false);
                                    contactAdapter.notifyDataSetChanged();
                                    return;
                                } else {
                                    // 弹出解散群组对话框
                                    ChoiceDialogFragment.newInstance().setChoiceListener(new ChoiceDialogFragment.ChoiceListener() {

                                        @Override
                                        public void onResult(boolean confirmed) {
                                            if (confirmed) {
                                                dismissGroup();
                                            }
                                        }
                                    }).show(getFragmentManager(), "GroupRemoveTipFragment");
                                    return;
                                }
                            } else {
                                // With two or more members left, the tapped member is removed,
                                // either locally or through the server depending on hasGroupId.
                                removeMember(position);
                            }
                        } else {
                            showToast("未登录，无法删除成员");
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result coming back turns off the next contact reload, not only a successful picker
        // result.
        shouldLoadContacts = false;
        if (requestCode == contactRequestCode && resultCode == RESULT_OK) {
            // For a local group, the picker's newly_selected_contacts are inserted just before the
            // two action tiles, and the full tel list is written as a new GroupModel row.
            if (hasGroupId()) {
                // 本地群组，更新本地群组成员
                if (data != null && data.hasExtra("newly_selected_contacts")) {
                    ArrayList<ContactEntity> selected = data.getParcelableArrayListExtra("newly_selected_contacts");
                    if (selected != null && selected.size() > 0) {
                        contactList.addAll(contactList.size() - 2, selected);

                        // Tels are sorted, each is prefixed with a comma and the leading comma is
                        // dropped. For example, members 139 and 138 plus login tel 137 become
                        // ",137,138,139" and then "137,138,139". getMemberPhones always adds the
                        // login tel, so there is always a comma to delete.
                        String[] phones = getMemberPhones();
                        Arrays.sort(phones);
                        StringBuilder telsBuilder = new StringBuilder();
                        for (String p : phones) {
                            telsBuilder.append(',').append(p);
                        }
                        telsBuilder.deleteCharAt(0);

                        GroupModel model = new GroupModel(group.key, group.groupId, group.name,
                                group.imgPath, group.user, telsBuilder.toString().trim(), phones.length);
                        // A DAO insert result of -1 is taken as failure; in that case the added
                        // entries are removed again and the whole grid is redrawn.
                        boolean inserted = ((BasicApp) getApplicationContext()).getTpartDb().getGroupModelDao().insert(model) != -1L;
                        if (inserted) { // 增加了成员，需要刷新
                            // The inserted range starts where the add tile used to be. For
                            // example, with 6 entries and 2 picks the list grows to 8, and the
                            // range starts at 8 - 2 - 2 = 4.
                            contactAdapter.notifyItemRangeInserted(contactList.size() - selected.size() - 2, selected.size());
                            contactAdapter.notifyItemRangeChanged(contactList.size() - selected.size() - 2, contactList.size());
                            group.members = model.tels;
                            group.memberCount = model.count;
                            titleView.setText(group.name + " (" + group.memberCount + ")");
                        } else {
                            contactList.removeAll(selected);
                            contactAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else {
                // 在线群组，提交新增成员
                if (data != null && data.hasExtra("picked")) {
                    // For an online group, the picked list is taken as the complete new
                    // membership. A new list is built from it in key order, with the self and
                    // action tiles around it, and addMembers submits it to the server before it
                    // replaces contactList.
                    ArrayList<ContactEntity> contacts = data.getParcelableArrayListExtra("picked");
                    if (contacts != null) {
                        List<ContactEntity> newContactList = new LinkedList<>();

                        newContactList.addAll(ContactCache.sortByKey(contacts));

                        // Unlike onCreate, the user's tile here takes its avatar from
                        // ContactCache.nextAvatar().
                        ContactEntity self = new ContactEntity("我", ContactCache.nextAvatar());
                        self.setStranger(false);
                        newContactList.add(0, self);
                        newContactList.add(new ContactEntity("", R.mipmap.menu_tcall_add_user));
                        newContactList.add(new ContactEntity("", R.mipmap.menu_tcall_delete_user));
                        for (ContactEntity temE : newContactList) {
                            temE.setUpdateTime(System.currentTimeMillis());
                        }
                        addMembers(newContactList); // 提交成员并刷新
                    } else {
                        // A null or missing picked list closes the screen.
                        showToast("选择联系人失败，退出群组详情界面");
                        closeActivity();
                    }
                } else {
                    showToast("选择联系人失败，退出群组详情界面");
                    closeActivity();
                }
            }
        }
    }

    /**
     * 群组所有成员集合
     */
    private String[] getMemberPhones() {
        // Collects every non-empty tel in contactList and then appends the login tel, so the
        // result is never empty and its length is the member count including the user. Callers run
        // it after changing contactList, so the array reflects the new membership.
        List<String> tels = new LinkedList<>();
        for (ContactEntity ce : contactList) {
            if (!ce.tel.isEmpty()) {
                tels.add(ce.tel);
            }
        }
        tels.add(UserPreferences.getLoginTel());
        return tels.toArray(new String[tels.size()]);
    }

    /**
     * Works like getMemberPhones but reads the given list, which lets addMembers send the proposed
     * membership before contactList is replaced.
     */
    private String[] collectMemberPhones(Collection<ContactEntity> data) {
        List<String> tels = new LinkedList<>();
        for (ContactEntity ce : data) {
            if (!ce.tel.isEmpty()) {
                tels.add(ce.tel);
            }
        }
        tels.add(UserPreferences.getLoginTel());
        return tels.toArray(new String[tels.size()]);
    }

    /**
     * 点击群组详情的菜单按钮触发的响应事件
     */
    public void onClickMenu(View view) {
        // Option indexes are 1-based: 1 sends the group SMS, 2 renames the group and 3 deletes it.
        ThreeItemWarningDialogFragment.newInstance("群发短信", "修改组名", "删除群组")
                .setOptionListener(new ThreeItemWarningDialogFragment.OptionListener() {
                    @Override
                    public void onOptionSelected(int optionIndex) {
                        if (optionIndex == 1) {
                            // 群发
                            if (!UserPreferences.getLoginTel().isEmpty() || UserPreferences.isAuth()) {
                                // 已经登录的
                                int endI = contactList.size() - 2;
                                // Runs when a login tel is stored or the user is authenticated.
                                // The recipients are the entries between the self tile and the two
                                // action tiles; for example, with 6 entries the array has 3 slots,
                                // filled from indexes 1 to 3.
                                String[] phones = new String[contactList.size() - 3];
                                for (int i = 1; i < endI; i++) {
                                    phones[i - 1] = contactList.get(i).tel;
                                }

                                // me_call keeps the placeholder number unless incoming call
                                // numbers are stored. Otherwise it lists them, each followed by a
                                // space, e.g. two numbers give "A B ".
                                String me_tel = UserPreferences.getLoginTel();
                                String me_name = UserPreferences.getUserName(UserPreferences.getLoginTel());
                                String me_call = "000-00000000";
                                Set<String> incomings = UserPreferences.getIncomingPhones();
                                if (incomings != null && incomings.size() > 0) {
                                    me_call = "";
                                    for (String call : incomings) {
                                        me_call += call + " ";
                                    }
                                }

                                // A user-defined template is filled by replacing [telno], [name]
                                // and [calltelno]. An empty template falls back to the built-in
                                // invitation text with the same three values.
                                String smsTemplate = UserPreferences.getOtherSms();
                                String template;
                                if (smsTemplate.isEmpty()) {
                                    template = String.format(Locale.getDefault(),
                                            "我（%s）%s，正在使用%s预约%s，邀请您稍后参加，请届时接听来电显示为%s的%s来电。",
                                            me_tel, me_name, "小会", "电话会议", me_call, "小会");
                                } else {
                                    template = smsTemplate.replace("[telno]", me_tel)
                                            .replace("[name]", me_name).replace("[calltelno]", me_call);
                                }

                                // MessageSender receives the application context, every member
                                // number and one message text.
                                MessageSender.sendSms(getApplicationContext(), phones, template);
                            } else {
                                //未登录
                                LoginPromptDialogFragment.newInstance("", "").show(getFragmentManager(), "auth-tel-tip-dialog");
                            }
                        } else if (optionIndex == 2) {
                            //修改组名
                            if (hasGroupId()) {
                                // 本地群组不可修改组名
                                showToast("组名不可更改");
                            } else {
                                // Renaming is only offered for online groups. The input must be
                                // non-empty, differ from the current name and pass
                                // RegexUtils.isNoWhitespaceToken before updateGroupName runs.
                                CustomInputDialog.Param param = new CustomInputDialog.Param("编辑群组名称",
                                        "请输入群组名称", "最多输入16个字", "取消", "保存", group.name);
                                CustomInputDialogFragment.newInstance(param)
                                        .setInputListener(new CustomInputDialogFragment.InputListener() {
                                            @Override
                                            public void onInput(String input) {
                                                if (input.isEmpty()) {
                                                    showToast("未输入群组名字");
                                                } else if (input.contentEquals(group.name)){
                                                    showToast("群组名相同，请输入不同群组名");
                                                }else {
                                                    if (RegexUtils.isNoWhitespaceToken(input)) {
                                                        // update group name
                                                        updateGroupName(input);
                                                    } else {
                                                        showToast("群组名不规范，请输入合适的群组名");
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        }).show(getFragmentManager(), "update-conf-alias");
                            }
                        } else if (optionIndex == 3) {
                            // 删除群组
                            if (hasGroupId()) {
                                // 本地群组不可删除
                                showToast("群组不可删除");
                            } else {
                                // Deleting is only offered for online groups, and goes through
                                // dismissGroup once the red delete button is pressed.
                                CustomAlertDialog.Params params
                                        = new CustomAlertDialog.Params("删除该群组？", "取消", "删除");
                                params.setNegativeTextColor(CustomAlertDialog.Params.COLOR_PURPLE_LIGHT);
                                params.setPositiveTextColor(Color.parseColor("#FF0000"));
                                CustomAlertDialogFragment.newInstance(params)
                                        .setActionListener(new CustomAlertDialogFragment.ActionListener() {
                                            @Override
                                            public void onNegative() {
                                                // 取消
                                            }

                                            @Override
                                            public void onPositive() {
                                                //删除
                                                dismissGroup();
                                            }
                                        }).show(getFragmentManager(), "delete-group-prompt");
                            }
                        }
                    }
                }).show(getFragmentManager(), "GroupModifyName");
    }

    /**
     * 更新群组名字
     */
    private void updateGroupName(final String newName) {
        // The loading indicator is shown before the request, and both callbacks dismiss it.
        showLoading("更新中...");

        if (group != null) {
            GroupApi.updateGroupInfo(group.groupId, newName, new ApiCallback<com.google.gson.JsonElement>() {
                @Override
                public void onSuccess(com.google.gson.JsonElement data) {
                    // Each successful server change first raises the group version counter.
                    incrementCounter();
                    String oldName = group.name;

                    // The new name goes into both this screen's group and the cached GroupEntity.
                    // If the GroupNavDb write fails, both are set back to the old name.
                    group.name = newName;
                    GroupCache.groupsById.get(group.groupId).name = group.name;

                    // 修改失败后，本地群组名自动恢复为修改之前
                    if (!GroupNavDb.updateGroupNav(group)) {
                        group.name = oldName;
                        GroupCache.groupsById.get(group.groupId).name = group.name;
                    }

                    // The title change goes through post, as do all view changes made in the API
                    // callbacks.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            titleView.setText(group.name + " (" + group.memberCount + ")");
                        }
                    });

                    dismissLoading();
                }

                @Override
                public void onError(ApiResult apiResult) {
                    showToast(apiResult.getMessage());
                    dismissLoading();
                }
            });
        }
    }

    /**
     * Failure path for addMembers: hides the loading indicator and redraws the grid from
     * contactList, which addMembers has not replaced at that point.
     */
    private void refreshAfterFailure() {
        dismissLoading();
        post(new Runnable() {
            @Override
            public void run() {
                contactAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Per-user group version stored in UserPreferences, raised by one after each successful group
     * change on the server, e.g. 7 becomes 8.
     */
    private void incrementCounter() {
        String tel = UserPreferences.getLoginTel();
        UserPreferences.setGpVersion(tel, UserPreferences.getGpVersion(tel) + 1L);
    }

    /**
     * 新增群组成员
     * 在线更新成功后，本地群组、群组成员更新，群组动态更新
     */
    private void addMembers(final List<ContactEntity> data) {
        // data holds the three fixed tiles, so data.size() - 3 is the proposed member count. A
        // request is sent only when that exceeds the number of members recorded before the picker
        // opened; otherwise the call does nothing.
        if (data.size() - 3 > selectedContactMap.size()) {
            showLoading("正在添加成员，请等待...");

            if (group != null) {
                // The proposed members' tels plus the login tel are sent in a single
                // updateGroupMembers call.
                final String[] phones = collectMemberPhones(data);
                GroupApi.updateGroupMembers(group.groupId, phones, new ApiCallback<com.google.gson.JsonElement>() {
                    @Override
                    public void onSuccess(com.google.gson.JsonElement data1) {
                        incrementCounter();

                        // The member count becomes the number of tels sent, which includes the
                        // user. The sorted tels are each followed by a comma and the last comma is
                        // removed, e.g. "137,138".
                        group.memberCount = phones.length;
                        Arrays.sort(phones);
                        StringBuilder telsBuilder = new StringBuilder(phones.length * 12);
                        for (String p : phones) {
                            telsBuilder.append(p).append(",");
                        }
                        telsBuilder.deleteCharAt(telsBuilder.lastIndexOf(","));
                        group.members = telsBuilder.toString().trim();

                        GroupNavDb.updateGroupNav(group);

                        // New member rows are made only for entries in data whose tel was not in
                        // selectedContactMap. The scan covers indexes 1 to size - 3, which skips
                        // the fixed tiles.
                        List<GroupMemberEntity> newMembers = new LinkedList<>();
                        int end = data.size() - 2;
                        for (int i = 1; i < end; i++) {
                            if (!selectedContactMap.containsKey(data.get(i).tel)) {
                                newMembers.add(GroupMemberEntity.createEntity(
                                        group.groupId
                                        , 1
                                        , data.get(i).tel
                                        , UserPreferences.getLoginTel()));
                            }
                        }

                        GroupMemberDb.insertGroupMembers(newMembers.toArray(new GroupMemberEntity[newMembers.size()]));

                        // Builds the activity message from the new members' contact names, or
                        // their tels when they are not in ContactCache, joined with "、". It is
                        // stored in GroupOptDb with the current time.
                        long ts = System.currentTimeMillis();
                        int size = newMembers.size();
                        StringBuilder members = new StringBuilder(size * 26);
                        for (int j = 0; j < size; j++) {
                            ContactEntity contact = ContactCache.findByTel(newMembers.get(j).tel);
                            if (contact != null) {
                                members.append(contact.name).append("、");
                            } else {
                                members.append(newMembers.get(j).tel).append("、");
                            }
                        }
                        members.deleteCharAt(members.lastIndexOf("、"));
                        GroupOptMeta opt = GroupOptMeta.createEntity(group.groupId
                                , "你邀请 " + members.toString().trim() + " 加入群组"
                                , DateUtils.formatTime(ts), ts, UserPreferences.getLoginTel());
                        GroupOptDb.insertGroupOpts(new GroupOptMeta[]{opt});

                        // The cached GroupEntity gets the same count and member string.
                        // contactList is replaced by data on the posted runnable only after the
                        // server has accepted the change.
                        GroupCache.groupsById.get(group.groupId).memberCount = group.memberCount;
                        GroupCache.groupsById.get(group.groupId).members = group.members;
                        dismissLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                titleView.setText(group.name + " (" + group.memberCount + ")");

                                contactList.clear();
                                contactList.addAll(data);
                                contactAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onError(ApiResult apiResult) {
                        showToast(apiResult.getMessage());
                        refreshAfterFailure();
                    }
                });
            }
        }
    }

    /**
     * Removes a member from a local group: drops the entry, rebuilds the sorted comma-separated
     * tel list as onActivityResult does, and writes a new GroupModel row. Returns whether the
     * write succeeded; on failure the entry is put back at the same position.
     */
    private boolean removeMemberLocally(final int position) {
        // 本地群组成员更新
        ContactEntity removed = contactList.remove(position);
        String[] phones = getMemberPhones();
        Arrays.sort(phones);
        StringBuilder telsBuilder = new StringBuilder();
        for (String p : phones) {
            telsBuilder.append(',').append(p);
        }
        telsBuilder.deleteCharAt(0);

        GroupModel model = new GroupModel(group.key, group.groupId, group.name,
                group.imgPath, group.user, telsBuilder.toString().trim(), phones.length);
        boolean inserted = ((BasicApp) getApplicationContext()).getTpartDb().getGroupModelDao().insert(model) != -1L;
        if (inserted) { // 删除了成员，刷新成员列表
            // On success the removed row is animated out and the rows after it are rebound, then
            // the group fields and title take the new count, which includes the user.
            contactAdapter.notifyItemRemoved(position);
            contactAdapter.notifyItemRangeChanged(position, contactList.size());
            group.members = model.tels;
            group.memberCount = model.count;
            titleView.setText(group.name + " (" + group.memberCount + ")");
        } else {
            contactList.add(position, removed);
            contactAdapter.notifyDataSetChanged();
        }
        return inserted;
    }

    /**
     * 删除群组成员
     */
    private void removeMember(final int position) {
        // hasGroupId picks the path: local groups change only the GroupModel table, and online
        // groups go through GroupApi.
        if (hasGroupId()) {
            // 本地定义的群组，不需要提交网络删除，直接删除本地群组成员
            removeMemberLocally(position);
        } else {
            showLoading("删除中...");
            // The entry leaves the grid before the request, and the remaining tels plus the login
            // tel are what gets sent. onError puts the entry back at the same position.
            final ContactEntity removed = contactList.remove(position);
            contactAdapter.notifyItemRemoved(position);
            contactAdapter.notifyItemRangeChanged(position, contactList.size());
            if (removed != null) {
                final String[] phones = getMemberPhones();
                GroupApi.updateGroupMembers(group.groupId, phones, new ApiCallback<com.google.gson.JsonElement>() {
                    @Override
                    public void onSuccess(com.google.gson.JsonElement data) {
                        incrementCounter();
                        // After success, the member row identified by the group, the removed tel
                        // and the login tel is deleted, and a removal message is stored in
                        // GroupOptDb.
                        GroupMemberDb.deleteGroupMember(GroupMemberEntity.createEntity(
                                group.groupId
                                , 0
                                , removed.tel
                                , UserPreferences.getLoginTel()
                        ));

                        long ts = System.currentTimeMillis();
                        GroupOptMeta opt = GroupOptMeta.createEntity(group.groupId
                                , "你已将" + removed.name + "移除群组"
                                , DateUtils.formatTime(ts), ts
                                , UserPreferences.getLoginTel());
                        GroupOptDb.insertGroupOpts(new GroupOptMeta[]{opt});

                        // Group state is only updated when GroupCache holds this group; otherwise
                        // a debug line is logged. memberCount is first lowered by one, then set to
                        // the number of tels sent, which counts the user.
                        if (GroupCache.groupsById.containsKey(group.groupId)) {
                            group.memberCount--;
                            GroupCache.groupsById.get(group.groupId).memberCount--;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    titleView.setText(group.name + " (" + group.memberCount + ")");
                                }
                            });
                            group.memberCount = phones.length;
                            Arrays.sort(phones);
                            StringBuilder telsBuilder = new StringBuilder(phones.length * 12);
                            for (String p : phones) {
                                telsBuilder.append(p).append(",");
                            }
                            telsBuilder.deleteCharAt(telsBuilder.lastIndexOf(","));
                            group.members = telsBuilder.toString().trim();

                            GroupNavDb.updateGroupNav(group);
                        } else {
                            LogUtil.debug("---并没有，包含该群组id----------->" + group.groupId);
                        }

                        dismissLoading();
                    }

                    @Override
                    public void onError(ApiResult apiResult) {
                        showToast(apiResult.getMessage());
                        dismissLoading();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                contactList.add(position, removed);
                                contactAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Deletes an online group on the server. On success the group is removed from GroupCache's map
     * and list and from GroupNavDb, and the screen finishes. On failure, or when there is no
     * group, a toast is shown and the grid is redrawn.
     */
    private void dismissGroup() {
        showLoading("删除中...");

        if (group != null) {
            GroupApi.deleteGroup(group.groupId, new ApiCallback<com.google.gson.JsonElement>() {
                @Override
                public void onSuccess(com.google.gson.JsonElement data) {
                    incrementCounter();

                    // deleted is the cached entry for this group id, and its user and groupId
                    // drive the GroupNavDb delete.
                    GroupEntity deleted = GroupCache.groupsById.remove(group.groupId);
                    GroupCache.groups.remove(deleted);
                    GroupNavDb.deleteGroupNav(deleted.user, deleted.groupId);

                    dismissLoading();
                    if (!isFinishing()) {
                        GroupDetailsActivity.this.finish();
                    }
                }

                @Override
                public void onError(ApiResult apiResult) {
                    showToast(apiResult.getMessage());
                    dismissLoading();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            contactAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        } else {
            showToast("请求失败");
            dismissLoading();
            post(new Runnable() {
                @Override
                public void run() {
                    contactAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * 点击标题栏中"后退"按钮触发的响应事件
     */
    public void onClickBackArrowInGroupDetails(View view) {
        // Calls finish only when the activity is not already finishing.
        if (!isFinishing()) {
            // 返回至上一个界面
            finish();
        }
    }

    /**
     * 点击会议呼叫按钮触发的响应事件
     */
    public void onClickStartMultiDial(View v) {
        // "发起会议电话"按钮点击事件
        if (!UserPreferences.isAuth()) {
            // Without authentication, the login prompt is shown instead of preparing the call.
            LoginPromptDialogFragment.newInstance("", "").show(getFragmentManager(), "auth-tel-tip-dialog");
        } else {
            // Only entries with a non-empty tel are handed to ConfPrepareActivity as raw_data,
            // together with this class's simple name under which.
            ArrayList<ContactEntity> currentMembers = new ArrayList<>();
            for (ContactEntity ece : contactList) {
                if (!ece.tel.isEmpty()) {
                    currentMembers.add(ece);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("raw_data", currentMembers);
            bundle.putString("which", GroupDetailsActivity.class.getSimpleName());
            launchActivity(ConfPrepareActivity.class, bundle);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reloads the device contacts when the screen returns, unless a result has cleared the
        // flag. Without READ_CONTACTS permission, only a toast is shown.
        if (shouldLoadContacts) {
            if (ContextCompat.checkSelfPermission(getHostContext(), "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                contactSubscription = loadContacts();
            } else {
                showToast("无读取联系人权限，请开启权限");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Disposing here stops a running reload from emitting into a paused screen, and the flag
        // is reset so the next restart reloads.
        if (contactSubscription != null) {
            if (!contactSubscription.isDisposed()) {
                contactSubscription.dispose();
            }
            contactSubscription = null;
        }
        shouldLoadContacts = true;
    }

    /**
     * Reads and filters the device contacts on an IO thread, stores them in ContactCache and
     * rebuilds the member tiles the same way onCreate does, so names and stranger flags follow the
     * latest contacts. The subscriber also runs on the IO thread, which is why the final swap of
     * contactList is posted. Errors are only logged.
     */
    private Disposable loadContacts() {
        return Observable.create(new ObservableOnSubscribe<Collection<ContactEntity>>() {
            @Override
            public void subscribe(ObservableEmitter<Collection<ContactEntity>> emitter) {
                // A single emission carries the whole filtered contact collection.
                emitter.onNext(ContactCache.filterValidTels(ContactCache.readLocalContacts(getHostContext())));
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Collection<ContactEntity>>() {
                    @Override
                    public void accept(Collection<ContactEntity> datas) throws Exception {
                        ContactCache.setContacts(datas);
                        Collection<ContactEntity> memberContacts = new LinkedList<>();
                        // A null member query closes the screen, as it does in onCreate.
                        GroupMemberEntity[] members = GroupMemberDb.queryGroupMembers(group.groupId, UserPreferences.getLoginTel());
                        if (members != null) {
                            for (GroupMemberEntity m : members) {
                                if (!m.tel.contentEquals(UserPreferences.getLoginTel())) {
                                    ContactEntity contact = ContactCache.findByTel(m.tel);
                                    if (contact != null) {
                                        contact.setStranger(false);
                                    } else {
                                        contact = new ContactEntity(m.tel, m.tel);
                                        contact.setAvatar(ContactCache.avatarFor(contact.avatarKey));
                                        contact.setStranger(true);
                                    }
                                    memberContacts.add(contact);
                                }
                            }
                        } else {
                            showToast("选择群组失败，退出群组详情界面");
                            closeActivity();
                            return;
                        }


                        // Uses the same layout as addSelfAndActionEntries: self tile first, action
                        // tiles last, and every entry stamped with the current time.
                        final List<ContactEntity> data = new LinkedList<>(ContactCache.groupAndSort(memberContacts));
                        ContactEntity self = new ContactEntity("我", ContactCache.defaultAvatar());
                        self.setStranger(false);
                        data.add(0, self);
                        data.add(new ContactEntity("", R.mipmap.menu_tcall_add_user));
                        data.add(new ContactEntity("", R.mipmap.menu_tcall_delete_user));
                        for (ContactEntity te : data) {
                            te.setUpdateTime(System.currentTimeMillis());
                        }

                        post(new Runnable() {
                            @Override
                            public void run() {
                                // contactList is replaced only on the posted runnable. The adapter
                                // null check covers a reload that finishes before setupViews has
                                // run.
                                contactList.clear();
                                contactList.addAll(data);
                                if (contactAdapter != null) {
                                    contactAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        LogUtil.debug("------------------------联系人重加载更新完成-----------------------");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LogUtil.error(throwable);
                    }
                });
    }
}

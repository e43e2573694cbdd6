/*
 * Prepares a multi-party call: it shows the chosen members in a grid, lets the user add members
 * through SelectContactActivity or remove them, then dials or texts them. After a successful load,
 * members holds a self placeholder at index 0, the sorted contacts, an "add" entry whose name
 * shows the free slots and a "delete" entry last, and the grid click handler finds these entries
 * by position. Dialling checks the member limits, then the call permission cached in
 * UserPreferences, and asks the server through UserApi.checkBalance when the cache neither allows
 * the call nor asks for a note. A permitted call launches ConfKernelActivity with the real
 * contacts, clears the cached permission and finishes.
 */
package com.eltario.teamcall.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.android.utils.sms.MessageSender;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.adapter.MultiplayerAdapter;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.dialog.CustomAlertDialog;
import com.eltario.teamcall.ui.dialogs.ConfirmDialogFragment2;
import com.eltario.teamcall.ui.dialogs.CustomAlertDialogFragment;
import com.eltario.teamcall.ui.dialogs.LoginPromptDialogFragment;
import com.eltario.teamcall.ui.prefs.AppPrefs;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ConfPrepareActivity extends BasicActivity {

    private View tipView;

    private GridView gridView;
    private MultiplayerAdapter memberAdapter;

    /**
     * Key of the pre-alarm that opened this screen; it stays -1 from the initializer below unless
     * the intent carries conf_pre_dial_alarmKey, and it is passed to ConfKernelActivity only when
     * it is not -1.
     */
    private int alarmKey;
    /**
     * Request code matched in onActivityResult to recognise the contact picker's answer.
     */
    private final int pickContactsRequest = 4471;
    private final ArrayList<ContactEntity> members = new ArrayList<>(18);
    /**
     * Read once when the activity object is created, for the tel logged in at that moment; used
     * only for the free-slot label of the add entry.
     */
    private final int maxMembers = UserPreferences.getConfMaxMembers(UserPreferences.getLoginTel());
    /**
     * Holds the server permission query so that onDestroy can dispose it.
     */
    private Disposable disposable;

    {
        alarmKey = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiplayer);
        // Both extras must be present; otherwise a toast is shown and the screen finishes.
        if (getIntent() != null && getIntent().hasExtra("raw_data")
                && getIntent().hasExtra("which")) {
            ArrayList<ContactEntity> contacts = getIntent().getParcelableArrayListExtra("raw_data");
            members.clear();
            if (contacts != null) {
                members.addAll(contacts);
            }
            // 过滤自己，联系人排序
            List<ContactEntity> finalized = new LinkedList<>();
            String curLoginTel = UserPreferences.getLoginTel();
            for (ContactEntity entity : members) {
                // Drops entries with a null or empty tel and the logged-in user's own number,
                // since the user is shown by the placeholder at index 0.
                if (entity.tel != null && !entity.tel.isEmpty() && !entity.tel.contentEquals(curLoginTel)) {// 去除本联系人
                    finalized.add(entity);
                }
            }
            members.clear();
            members.addAll(ContactCache.sortByKey(finalized));
            // 默认条目 占位 + 人员删除 占位，无需联系人
            ContactEntity anchor = new ContactEntity("", ContactCache.defaultAvatar());
            anchor.setActive(false);// 设置badge为false
            members.add(0, anchor);
            // The label is maxMembers minus the current size, which here is the contacts plus the
            // self placeholder; e.g. maxMembers 8 with 3 contacts gives size 4 and the label "4".
            members.add(new ContactEntity(String.valueOf(maxMembers - members.size()) + "", R.mipmap.menu_tcall_add_user));
            members.add(new ContactEntity("", R.mipmap.menu_tcall_delete_user));
        } else {
            showToast("联系人参数错误，退出准备界面");
            if (!isFinishing()) finish();
        }

        // 判断当前界面的启动是否来自于副本闹铃
        if (getIntent() != null && getIntent().hasExtra("conf_pre_dial_alarmKey")) {
            alarmKey = getIntent().getIntExtra("conf_pre_dial_alarmKey", -1);
        }
        initViews();
    }

    public void onClickCloseTip(View view) {
        AppPrefs.setFastTipShown();
        tipView.setVisibility(View.GONE);
    }

    public void initViews() {

        tipView = findViewById(R.id.activity_multiplayer_bottom_nav__tip);
        if (AppPrefs.shouldShowFastTip()) {
            tipView.setVisibility(View.VISIBLE);
        }
        gridView = (GridView) findViewById(R.id.activity_multiplayer_grid_view);
        memberAdapter = new MultiplayerAdapter(members, this, UserPreferences.getLoginTel());
        gridView.setAdapter(memberAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions are checked from the end because the add and delete entries are always
                // the last two, whatever the number of contacts.
                if (position == parent.getCount() - 2) {// 点击添加
                    memberAdapter.setDeleteMode(false);
                    memberAdapter.notifyDataSetChanged();
                    // The picker receives only entries with a non-empty tel, so the placeholders
                    // are not sent back as picked contacts.
                    ArrayList<ContactEntity> contacts = new ArrayList<>(); //从已选联系人中排除"添加" "删除"占位条目
                    for (ContactEntity entity : members) {
                        if (!entity.tel.isEmpty()) {
                            contacts.add(entity);
                        }
                    }
                    Intent intent = new Intent(ConfPrepareActivity.this, SelectContactActivity.class);
                    intent.putParcelableArrayListExtra("picked", contacts);
                    intent.putExtra("mLaunchActivityExtra", ConfPrepareActivity.class.getSimpleName());
                    intent.putExtra("title_name", "创建多人通话");
                    ConfPrepareActivity.this.startActivityForResult(intent, pickContactsRequest);
                } else if (position == parent.getCount() - 1) {// 点击删除
                    // Each tap on the delete entry toggles delete mode; tapping the add entry
                    // above always turns it off.
                    if (memberAdapter.deleteMode) {
                        memberAdapter.setDeleteMode(false);
                        memberAdapter.notifyDataSetChanged();
                    } else {
                        memberAdapter.setDeleteMode(true);
                        memberAdapter.notifyDataSetChanged();
                    }

                } else if (position != 0) { //非点击默认"本人"条目 并且删除模式下，可以删除
                    // Position 0 (self) never reaches here, and the add and delete entries are
                    // caught above, so only a contact is removed, and only in delete mode.
                    if (memberAdapter.deleteMode) {
                        members.remove(position);
                        // After removal the add entry sits at size - 2; its label becomes
                        // maxMembers - size + 2, e.g. maxMembers 8 with 3 contacts (size 6)
                        // becomes size 5 and the label "5", one slot freed.
                        members.get(members.size() - 2).name =
                                String.valueOf(maxMembers - members.size() + 2) + "";
                        memberAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker result replaces the whole member list and rebuilds it with the same filtering,
        // sorting and placeholders as onCreate.
        if (requestCode == pickContactsRequest && resultCode == Activity.RESULT_OK) {//执行逻辑
            if (data != null && data.hasExtra("picked")) {
                ArrayList<ContactEntity> contacts = data.getParcelableArrayListExtra("picked");
                if (contacts != null) {
                    members.clear();
                    members.addAll(contacts);
                } else {
                    // A null list still gets the placeholders below, leaving a grid with self, add
                    // and delete only.
                    members.clear();
                }
                // 过滤自己， 联系人排序
                List<ContactEntity> finalized = new LinkedList<>();
                String curLoginTel = UserPreferences.getLoginTel();
                for (ContactEntity entity : members) {
                    if (entity.tel != null && !entity.tel.isEmpty() && !entity.tel.contentEquals(curLoginTel)) {// 去除本联系人
                        finalized.add(entity);
                    }
                }
                members.clear();
                members.addAll(ContactCache.sortByKey(finalized));
                // 默认条目 占位 + 人员删除 占位，无需联系人
                ContactEntity anchor = new ContactEntity("", ContactCache.defaultAvatar());
                anchor.setActive(false);// 设置badge为false
                members.add(0, anchor);
                // Same label formula as in onCreate: maxMembers minus contacts plus self
                // placeholder.
                members.add(new ContactEntity(String.valueOf(maxMembers - members.size()) + "", R.mipmap.menu_tcall_add_user));
                members.add(new ContactEntity("", R.mipmap.menu_tcall_delete_user));
                memberAdapter.notifyDataSetChanged();
            } else {
                // A result without the picked extra ends the screen.
                showToast("选择联系人错误，退出准备界面");
                if (!isFinishing()) finish();
            }
        } else if (requestCode == pickContactsRequest && resultCode == Activity.RESULT_CANCELED) {// 回退键
            // Cancelling leaves members unchanged; the grid is only redrawn.
            memberAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 判读当前有效联系人数量
        List<String> phones = extractPhoneNumbers(members);
        if (phones != null && phones.size() > 0 && phones.size() == members.size() - 3) {
        }
    }

    /**
     * 从分组成员中提取手机号码
     *
     * @param members 分组成员
     * @return 手机号码列表
     */
    static List<String> extractPhoneNumbers(ArrayList<ContactEntity> members) {
        List<String> phones = null;
        if (members != null) {
            phones = new LinkedList<>();
            for (ContactEntity entity : members) {
                if (entity != null && entity.tel != null && entity.tel.length() > 0 && entity.tel.contains("00")) {
                    if (entity.tel.length() >= 10) {
                        phones.add(entity.tel);
                    }
                }
            }
        }
        return phones;
    }

    public void onDial(View view) {


        // Not being authorised skips every check and shows the login prompt instead.
        if (UserPreferences.isAuth()) {
            //多人通话人数限制
            int min = UserPreferences.getConfMinMembers(UserPreferences.getLoginTel());
            int max = UserPreferences.getConfMaxMembers(UserPreferences.getLoginTel());
            // size - 2 subtracts only the add and delete entries, so the count includes the self
            // placeholder; e.g. 3 contacts give size 6 and a count of 4.
            if (members.size() - 2 < min) {
                showIosDialog("当前多人通话至少需要" + String.valueOf(min) + "", null);
                return;
            }

            if (members.size() - 2 > max) {
                showIosDialog("当前多人通话至多支持" + String.valueOf(max) + "", null);
                return;
            }

            // These three values are the cached answer of an earlier server check, stored per
            // login tel.
            boolean allowcall = UserPreferences.isAllowCall(UserPreferences.getLoginTel());
            boolean needshow = UserPreferences.isNoteShow(UserPreferences.getLoginTel());
            String notestr = UserPreferences.getNoteStr(UserPreferences.getLoginTel());
            if (allowcall) {// 可以拨出
                if (needshow) {// 需要弹框
                    showAllowCallNote(notestr);
                } else {// 不需要弹框操作
                    startConfKernel();
                }
            } else {// 不可以拨出
                if (needshow) {
                    // Not allowed but with a note: the note is shown and, on confirmation, the
                    // cache is cleared and the screen closes.
                    showErrorTipAndReset(notestr);
                } else {// 向服务器查询通话权限
                    // Only when the call is not allowed and no note is cached is the server asked.
                    showLoading("");
                    disposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
                        @Override
                        public void subscribe(ObservableEmitter<Boolean> emitter) {
                            UserApi.checkBalance(new ApiCallback<JsonElement>() {
                                @Override
                                public void onSuccess(JsonElement response) {
                                    dismissLoading();
                                    JsonObject json = response.getAsJsonObject();
                                    boolean allowCall = json.getAsJsonPrimitive("allowcall").getAsBoolean();
                                    boolean noteShow = json.getAsJsonPrimitive("noteshow").getAsBoolean();
                                    String noteStr = json.getAsJsonPrimitive("notestr").getAsString();
                                    // The answer is cached per login tel and then the same
                                    // four-way decision as above is made; when the call is neither
                                    // allowed nor explained, only the loading view is dismissed.
                                    UserPreferences.setAllowCall(UserPreferences.getLoginTel(), allowCall);
                                    UserPreferences.setNoteShow(UserPreferences.getLoginTel(), noteShow);
                                    UserPreferences.setNoteStr(UserPreferences.getLoginTel(), noteStr);
                                    if (allowCall) {
                                        if (noteShow) {
                                            showAllowCallNote(noteStr);
                                        } else {
                                            startConfKernel();
                                        }
                                    } else if (noteShow) {
                                        showErrorTipAndReset(noteStr);
                                    }
                                }

                                @Override
                                public void onError(ApiResult error) {
                                    dismissLoading();
                                    showToast(error.getMessage());
                                }
                            });
                            // Emitted right after checkBalance is called, without waiting for its
                            // callback; both subscribers ignore their input, so the answer is
                            // handled only inside the callback.
                            emitter.onNext(true);
                        }
                    }).subscribeOn(Schedulers.io()).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) {
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                        }
                    });
                }
            }
        } else {// 没有登录
            LoginPromptDialogFragment
                    .newInstance("", "")
                    .show(getFragmentManager(), "prompt-to-login");
        }
    }

    private void showErrorTipAndReset(String notestr) {
        // Confirming the dialog clears the cached permission and closes the screen.
        showIosDialog(notestr,
                new ConfirmDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearCallPermission();
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                });
    }

    /** Drops the cached answer of the server's call check, so the next Dial asks again. */
    private void clearCallPermission() {
        UserPreferences.setAllowCall(UserPreferences.getLoginTel(), false);
        UserPreferences.setNoteShow(UserPreferences.getLoginTel(), false);
        UserPreferences.setNoteStr(UserPreferences.getLoginTel(), "");
    }

    private void showAllowCallNote(final String notestr) {
        // The dialog is built inside post, as in startConfKernel, so it can be called from the
        // server callback too.
        post(new Runnable() {
            @Override
            public void run() {
                CustomAlertDialog.Params params = new CustomAlertDialog.Params(notestr, "", "");
                CustomAlertDialogFragment
                        .newInstance(params)
                        .setActionListener(new CustomAlertDialogFragment.ActionListener() {
                            @Override
                            public void onNegative() {
                                // Declining clears the cached answer; accepting starts the call.
                                clearCallPermission();
                            }

                            @Override
                            public void onPositive() {
                                startConfKernel();
                            }
                        })
                        .show(getFragmentManager(), "allowcall-noteshow");
            }
        });
    }

    private void startConfKernel() {
        post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ContactEntity> contacts = new ArrayList<>(18);
                // Keeps only entries with a non-empty tel, which leaves out the self, add and
                // delete placeholders.
                for (ContactEntity entity : members) {//清洗占位
                    if (!entity.tel.isEmpty())
                        contacts.add(entity);
                }
                Bundle bundle = new Bundle();
                if (alarmKey != -1) {
                    bundle.putInt("conf_pre_dial_alarmKey", alarmKey);
                }
                bundle.putParcelableArrayList("conf_members_extra", contacts);
                launchActivity(ConfKernelActivity.class, bundle);
                //清除定义
                clearCallPermission();
                //finish
                if (!isFinishing()) {
                    finish();
                }
            }
        });

    }

    public void onHangUp(View view) {
        if (!isFinishing()) {
            finish();
        }
    }

    public void smsNotify(View view) {
        // Collects every member tel except empty ones and the user's own number as SMS recipients.
        List<String> tellist = new LinkedList<>();
        String curLoginTel = UserPreferences.getLoginTel();
        for (ContactEntity entity : members) {
            if (entity.tel != null && !entity.tel.isEmpty() && !entity.tel.contentEquals(curLoginTel)) {// 去除本联系人
                tellist.add(entity.tel);
            }
        }
        String[] recs = tellist.toArray(new String[tellist.size()]);
        String telno, name, calltelno;
        telno = UserPreferences.getLoginTel();
        name = UserPreferences.getUserName(UserPreferences.getLoginTel());
        Set<String> phones = UserPreferences.getIncomingPhones();
        calltelno = "";
        // Each incoming phone is followed by a space, e.g. "a" and "b" give "a b ", in the
        // iteration order of the returned set.
        if (phones != null && phones.size() > 0) {
            for (String phone : phones) {
                calltelno += phone + " ";
            }
        }
        String content = UserPreferences.getOtherSms();
        if (content.isEmpty()) {
            content = String.format(Locale.getDefault(), "", telno, name, "", "", calltelno, "");
        } else {
            // The stored template's [telno], [name] and [calltelno] markers are replaced with the
            // login tel, the user name and the incoming phone list.
            content = content.replace("[telno]", telno)
                    .replace("[name]", name)
                    .replace("[calltelno]", calltelno);
        }
        MessageSender.sendSms(this, recs, content);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops the emission to the subscribers; the reference is cleared either way.
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
            disposable = null;
        }
    }
}

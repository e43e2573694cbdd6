/*
 * Runs the in-call screen of a multi-party voice conference: it fills a grid of members from the
 * launching intent, saved state or SDK refreshes, then starts or looks up the conference through
 * ITCApi and keeps the grid, title, log bar and timer in step with SDK callbacks. SDK listeners
 * may run off the UI thread. They write memberMap, keyed by phone number, while memberList, which
 * backs the adapter, is changed on the UI thread through post(). Once built, memberList holds an
 * invite tile at index 0 and a self tile at index 1, followed by the sorted members. onCreate
 * registers the receiver and the SDK listeners, then joins or searches once the phone-state
 * permission is settled. onDestroy unregisters them and stops the timer.
 */
package com.eltario.teamcall.ui.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltario.android.utils.DateUtils;
import com.eltario.android.utils.LogUtil;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.db.ConfPreAlarmDb;
import com.eltario.teamcall.bussiness.db.meta.ConfPreAlarmEntity;
import com.eltario.teamcall.bussiness.user.kernel.BalanceService;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.adapter.ConfKernelAdapter;
import com.eltario.teamcall.ui.adapter.ConfKernelAdapter.ConfMemberWrapper;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.cache.PreAlarmCache;
import com.eltario.teamcall.ui.dialogs.ConfWaitingFragment;
import com.eltario.teamcall.ui.dialogs.ConfirmDialogFragment;
import com.eltario.teamcall.ui.dialogs.ConfirmDialogFragment2;
import com.eltario.teamcall.ui.dialogs.MultiOptionDialogFragment;
import com.eltario.teamcall.ui.dialogs.ThreeItemDialogFragment;
import com.zenririo.tcsdk.voc.openapi.Action;
import com.zenririo.tcsdk.voc.openapi.ConfDescription;
import com.zenririo.tcsdk.voc.openapi.ConfMemberStateNtyListener;
import com.zenririo.tcsdk.voc.openapi.ConfMembersRefreshListener;
import com.zenririo.tcsdk.voc.openapi.ConfStateNtyListener;
import com.zenririo.tcsdk.voc.openapi.ErrorResult;
import com.zenririo.tcsdk.voc.openapi.ITCApi;
import com.zenririo.tcsdk.voc.openapi.ITCApiCreator;
import com.zenririo.tcsdk.voc.openapi.MemberState;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * 多人通话会话界面
 */
public class ConfKernelActivity extends BasicActivity {

    private TextView titleView;
    private RelativeLayout logBar;
    private TextView dialTimeView;
    private TextView logLine1;
    private TextView logLine2;
    private GridView gridView;
    /**
     * Set in onCreate and nulled in onDestroy. volatile makes that write visible to SDK callback
     * threads, and hangupConference checks for null before use.
     */
    private volatile ITCApi confApi;
    private ConfKernelAdapter memberAdapter;
    /**
     * Numbers whose phone-call state is tracked; isPhoneInCallSet matches incoming numbers against
     * this set only.
     */
    private Set<String> phoneCallNumbers = UserPreferences.getIncomingPhones();

    /**
     * Upper bound used for the invite tile label "可加N人"; each place that writes the label
     * subtracts the members and the self tile from it.
     */
    private final int maxMemberCount = UserPreferences.getConfMaxMembers(UserPreferences.getLoginTel());
    /**
     * Holds only real members keyed by tel; the invite and self tiles exist only in memberList. A
     * concurrent map because SDK callbacks read and write it from their own threads.
     */
    private ConcurrentMap<String, ConfMemberWrapper> memberMap = new ConcurrentHashMap<>(maxMemberCount);
    /**
     * The adapter holds this same list, so changes appear after notifyDataSetChanged; a LinkedList
     * is not thread safe, so it is changed on the UI thread.
     */
    private List<ConfMemberWrapper> memberList = new LinkedList<>();
    /**
     * Tels sent to addMembers from the contact picker; each is dropped once a members refresh
     * reports it.
     */
    private Collection<String> newlyAddedMembers = new LinkedList<>();
    private ConfWaitingFragment waitingFragment;
    /**
     * Null means no timer is running; confStateListener starts one on the first state change, and
     * disposeTimer resets it to null so a later change restarts it.
     */
    private Disposable timerDisposable = null;

    /**
     * -1 means the screen was not opened from a pre-dial alarm, so callAllMembers leaves alarm
     * records alone.
     */
    private int alarmId = -1;
    /**
     * True makes joinOrSearchConf place a new call to every member; false makes it search for a
     * conference that already exists.
     */
    boolean isCreatedNewConf = true;
    private String selfTel = UserPreferences.getLoginTel();

    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Delivered on the handler passed to registerReceiver in onCreate; the two actions
            // with empty cases are only consumed here.
            switch (intent.getAction()) {
                case "action.tc.session.expired": {
                    break;
                }
                case "action.tc.login.err": {
                    break;
                }
                case "action.tc.voc.disconnected": {  // 语音服务断开连接
                    // Once timerDisposable is null, the next conference state change restarts the
                    // timer from the server's reported duration.
                    disposeTimer();  // 释放计时资源
                    logBar.setVisibility(View.INVISIBLE);
                    break;
                }
                case "action.tc.conf.idle": {
                    // finishActivity guards against finishing twice when several exit paths fire
                    // together.
                    finishActivity();
                    break;
                }
            }
        }
    };

    ConfStateNtyListener confStateListener = new ConfStateNtyListener() {
        /**
         * 会议状态改变
         */
        @Override
        public void onChange(int membersCount, int last, int confTime, ConfDescription[] descs) {
            // Called by the SDK with the member count, the conference duration in seconds and any
            // new event descriptions; it updates the log bar and starts the duration timer on the
            // first call.
            LogUtil.warn("----会议状态改变，当前成员数量：" + membersCount + " 会议持续时间：" + confTime);
            // 日志栏显示会议描述
            StringBuilder sb = new StringBuilder();
            if(null != descs) {
                // Each description may hold a "[name]" placeholder, which is replaced with the
                // member's contact name when the tel is in memberMap and with the raw tel
                // otherwise; each line gets a formatted time prefix.
                for (ConfDescription desc : descs) {    // 可能不止一条新的环境描述
                    String tel = desc.getTel();
                    long time = desc.getTime();
                    String description = desc.getDescription();
                    ConfMemberWrapper member = memberMap.get(tel);
                    if (member != null) { // contains member
                        description = description.replace("[name]", member.getContact().name);
                    } else {
                        description = description.replace("[name]", tel);  // non member number, just show the phone number string returned by server
                    }
                    sb.append(DateUtils.formatTime(time)).append("  ").append(description).append("\n");
                }
            }
            if (sb.length() > 0) {   // new env description comes
                // Removes the last separator before splitting. With three descriptions the text
                // becomes "t1  a\nt2  b\nt3  c", which splits into three lines.
                sb.deleteCharAt(sb.lastIndexOf("\n"));
                final String[] lines = sb.toString().trim().split("[\n]");
                // 日志栏显示
                ConfKernelActivity.this.post(new Runnable() {
                    @Override
                    public void run() {
                        // An even line count fills both log lines from the first two entries; an
                        // odd count, such as three, sets only logLine1 to the first entry, and
                        // logLine2 keeps its earlier text.
                        if (lines.length > 0) {
                            if (lines.length % 2 == 0) {
                                logLine1.setText(lines[0]);
                                logLine2.setText(lines[1]);
                            } else {
                                logLine1.setText(lines[0]);
                            }
                        }
                    }
                });
            }

            // 启动计时
            if (timerDisposable == null) {
                ConfKernelActivity.this.post(new Runnable() {
                    @Override
                    public void run() {
                        logBar.setVisibility(View.VISIBLE);
                    }
                });
                // intervalRange emits confTime, confTime+1, and so on, one per second with no
                // initial delay, so the display continues from the server's duration. For example,
                // confTime 75 shows formatDuration(75) at once and 76 a second later.
                timerDisposable = Observable.intervalRange(confTime, Integer.MAX_VALUE, 0, 1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.computation())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) {
                                onTick(aLong);
                            }

                            public void onTick(final Long seconds) {
                                // Ticks arrive on the computation scheduler, so the text is set
                                // through the view's post to reach the UI thread.
                                dialTimeView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialTimeView.setText(DateUtils.formatDuration(seconds));
                                    }
                                });
                            }
                        });
            }
        }

        /**
         * 收到会议销毁通知
         */
        @Override
        public void onClear(String description) {
            // 开启同步余额服务
            Intent intent = new Intent(getApplicationContext(), BalanceService.class);
            // The explicit action is set on the intent sent to BalanceService when the conference
            // ends.
            intent.setAction("com.eltario.balance.service");
            startService(intent);

            // Clears the mark that callAllMembers sets after a successful call.
            UserPreferences.setConfSearchMark(false);

            // Finishing is posted because onClear may run on an SDK thread.
            ConfKernelActivity.this.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.debug(description);
                    finishActivity();
                }
            });
        }
    };

    ConfMemberStateNtyListener memberStateListener = new ConfMemberStateNtyListener() {
        /**
         * 会议说话成员通知
         */
        @Override
        public void onSpeak(String tel) {   // 处理Talking通知
            // Marks the speaking member; tels not in memberMap are ignored.
            LogUtil.error("------------------------------------说话通知----------->" + tel);
            final ConfMemberWrapper wrapper = memberMap.get(tel);
            if(wrapper != null) {
                ConfKernelActivity.this.post(new Runnable() {
                    @Override
                    public void run() {
                        // The wrapper is changed inside the posted runnable, so the adapter
                        // redraws it on the UI thread.
                        wrapper.setSpeaking(true);
                        memberAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * 会议成员状态改变通知
         */
        @Override
        public void onChange(MemberState state) {
            final String tel = state.getTel();
            final int confState = state.getConfmbstate();
            final int confMode = state.getConfmbmode();
            // Logs the member's tel, its conference state and its audio mode as reported by the
            // SDK.
            LogUtil.warn("会议成员状态改变通知 " + tel + " 状态改变，state=" + confState + " last=" + " mode=" + confMode);
            final ConfMemberWrapper wrapper = memberMap.get(tel);
            if(wrapper != null) {
                ConfKernelActivity.this.post(new Runnable() {
                    @Override
                    public void run() {
                        // Copies the SDK state and mode onto the wrapper; the click handler in
                        // initViews later reads both values to choose the dialog and its labels.
                        wrapper.setCallStatus(confState);
                        wrapper.setAudioState(confMode);
                        memberAdapter.notifyDataSetChanged();
                    }
                });
            }
            // Mode 1 for any member closes the waiting dialog shown after callAllMembers; each
            // call looks the dialog up by tag and does nothing when none is found.
            if(confMode == 1) {
                ConfKernelActivity.this.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissWaitingDialog();  // 可能会多次dismiss Dialog， 因为可能会有多个成员的状态改变通知
                    }
                });
            }
        }

        /**
         * 会议成员移除通知
         */
        @Override
        public void onRemove(String tel) {  // remove member
            // The SDK reports a removal here, so the tile disappears only after the server
            // confirms it.
            removeMember(tel);
        }
    };

    /**
     * Synchronized against refreshMembers, which also runs on SDK threads. The wrapper leaves
     * memberMap here and the list entry on the UI thread.
     */
    private synchronized void removeMember(String tel) {
        // The map entry goes first, under the lock, so a concurrent refreshMembers no longer
        // updates this wrapper; the list entry follows on the UI thread.
        ConfMemberWrapper wrapper = memberMap.remove(tel);
        if(wrapper != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    memberList.remove(wrapper);
                    // With memberList holding the invite tile, the self tile and the members, the
                    // slot count is maxMemberCount minus members minus one. For example, with a
                    // limit of 10 and two members left, the list size is 4, giving 10 - 4 + 1 = 7.
                    final int leftCount = maxMemberCount - memberList.size() + 1;
                    LogUtil.warn("成员 " + tel + " 被移除");
                    // Expects the invite tile at index 0; get(0) on an empty LinkedList throws
                    // rather than returning null.
                    ConfMemberWrapper first = memberList.get(0);
                    if(first != null) {
                        first.getContact().name = "可加" + String.valueOf(leftCount) + "人";
                    }
                    memberAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The SDK delivers the full member array here, covering both state changes and members joining
     * or leaving.
     */
    ConfMembersRefreshListener membersRefreshListener = new ConfMembersRefreshListener() {
        @Override
        public void onRefresh(MemberState[] states) {   // refresh all members, contain member state change and members count change
            refreshMembers(states);
        }
    };

    /**
     * Synchronized with removeMember so the two never change memberMap at the same time. An empty
     * map means the grid is built from this refresh; otherwise the wrappers already present are
     * updated in place.
     */
    private synchronized void refreshMembers(MemberState[] states) {
        int callCount = 0;
        // totalCount counts every reported state, self included, and callCount counts states equal
        // to 3 before the self entry is skipped. For example, four states including self with two
        // in state 3 give the title "(2/4)".
        final int totalCount = states.length;
        if(memberMap.size() == 0) { // no members known yet, build them all
            for (MemberState state : states) {
                String tel = state.getTel();
                // Any reported tel counts as confirmed, so it leaves the pending-invite list
                // whether or not it is new.
                newlyAddedMembers.remove(tel);   // remove from the non-confirm added members list.
                int confState = state.getConfmbstate();
                int confMode = state.getConfmbmode();
                if(confState == 3) {
                    ++callCount;
                }
                if (tel.contentEquals(selfTel)) {  // skip self
                    continue;
                } else {
                    // A tel found in the contact cache reuses that entry and is marked as a
                    // non-stranger; otherwise a stranger entry is made with the tel as its name
                    // and an avatar from the cache.
                    ContactEntity contactEntity = ContactCache.findByTel(tel);  // look up the contact by phone number
                    if (contactEntity != null) {    // member in my contacts
                        contactEntity.setStranger(false);
                        contactEntity.setUpdateTime(System.currentTimeMillis());
                    } else {
                        contactEntity = new ContactEntity(tel, tel);   // use phone number as name
                        contactEntity.setUpdateTime(System.currentTimeMillis());
                        contactEntity.setAvatar(ContactCache.avatarFor(contactEntity.avatarKey));
                        contactEntity.setStranger(true);  // not my contact
                    }
                    ConfMemberWrapper wrapper = ConfMemberWrapper.create(contactEntity, confMode, confState);
                    memberMap.put(contactEntity.tel, wrapper);    // map to ConfMemberWrapper object
                }
            }
            final int connectedCount = callCount;
            // values() is a live view of memberMap, so the posted runnable copies the map as it
            // stands when it runs.
            final Collection<ConfMemberWrapper> values = memberMap.values();
            post(new Runnable() {
                @Override
                public void run() {

                    memberList.clear();
                    memberList.addAll(values);

                    Collections.sort(memberList, ConfMemberWrapper.SORT_ORDER);   // sort

                    ContactEntity my = new ContactEntity("我", R.mipmap.info_user_my_pho);    // add self item into member list as first item
                    memberList.add(0, ConfMemberWrapper.create(my, 0, 0));

                    // The label uses totalCount, which includes self. For example, a limit of 10
                    // with 4 reported states gives "可加6人".
                    ContactEntity add = new ContactEntity("可加" + String.valueOf(maxMemberCount - totalCount) + "人", R.mipmap.menu_tcall_add_user);    // add invite item into member list as first item
                    memberList.add(0, ConfMemberWrapper.create(add, 0, 0));

                    titleView.setText("通话进行中(" + String.valueOf(connectedCount) + "/" + String.valueOf(totalCount) + ")");
                    memberAdapter.notifyDataSetChanged();
                    final int addCount = newlyAddedMembers.size();
                    if(addCount > 0) {
                        String unrespondedAddedTel[] = newlyAddedMembers.toArray(new String[addCount]);
                    }
                }
            });
        } else {    // refresh exist member info
            for (MemberState state : states) {
                String tel = state.getTel();
                newlyAddedMembers.remove(tel);   // remove from the non-confirm added members list.
                int confState = state.getConfmbstate();
                int confMode = state.getConfmbmode();
                if(confState == 3) {
                    ++callCount;
                }
                // Tels not in memberMap still count toward the title but get no tile; the wrappers
                // are changed on this thread, and the adapter is notified on the UI thread.
                ConfMemberWrapper wrapper = memberMap.get(tel);
                if(wrapper != null) {
                    wrapper.setAudioState(confMode);
                    wrapper.setCallStatus(confState);
                }
            }
            final int connectedCount = callCount;
            post(new Runnable() {
                @Override
                public void run() {
                    titleView.setText("通话进行中(" + String.valueOf(connectedCount) + "/" + String.valueOf(totalCount) + ")");
                    memberAdapter.notifyDataSetChanged();
                    final int addCount = newlyAddedMembers.size();
                    if(addCount > 0) {
                        String unrespondedAddedTel[] = newlyAddedMembers.toArray(new String[addCount]);
                    }
                }
            });
        }
    }

    String userId = UserPreferences.getUserId();
    String sdkPassword = UserPreferences.getLoginPwd();
    String clientId = UserPreferences.getClientId();

    /**
     * The last call state seen for a tracked number. A move to IDLE from RINGING or OFFHOOK,
     * whether the call was answered, rejected or missed, hangs up the conference and closes the
     * screen.
     */
    private int phoneCallState = TelephonyManager.CALL_STATE_IDLE;
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Events for numbers outside phoneCallNumbers, or with a null or empty number, leave
            // phoneCallState unchanged.
            if(isPhoneInCallSet(incomingNumber)) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE: {
                        if(phoneCallState == TelephonyManager.CALL_STATE_RINGING
                                || phoneCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                            phoneCallState = TelephonyManager.CALL_STATE_IDLE;
                            hangupConference();
                            finishActivity();
                        }
                        break;
                    }
                    case TelephonyManager.CALL_STATE_RINGING: {
                        phoneCallState = TelephonyManager.CALL_STATE_RINGING;
                        break;
                    }
                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        phoneCallState = TelephonyManager.CALL_STATE_OFFHOOK;
                        break;
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_dial);

        // Starts from empty collections before the intent and saved state fill them.
        memberMap.clear();
        memberList.clear();
        newlyAddedMembers.clear();
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            if(bundle.containsKey("conf_pre_dial_alarmKey")) {
                alarmId = bundle.getInt("conf_pre_dial_alarmKey", -1);
            }
            if(bundle.containsKey("isCreatedNewConf")) {
                isCreatedNewConf = bundle.getBoolean("isCreatedNewConf");
            }
        }

        // The saved flag overrides the intent extra, so a recreated screen joins the conference its
        // call created, and calls only if no call had succeeded yet.
        if(savedInstanceState != null && savedInstanceState.containsKey("isCreatedNewConf")) {
            isCreatedNewConf = savedInstanceState.getBoolean("isCreatedNewConf");
        }

        // Only a new conference loads members from the intent. In search mode memberMap stays
        // empty unless it is restored, so the first SDK refresh builds the grid.
        if (isCreatedNewConf) {
            loadMembersFromIntent();  // construct all members
        }

        if(savedInstanceState != null) {
            // Saved wrappers replace anything loaded from the intent, and the tiles are rebuilt
            // the same way as in loadMembersFromIntent. For example, three saved members give a
            // size of 4 after the self tile, so the label reads maxMemberCount - 4.
            if(savedInstanceState.containsKey("mConfMemberWrapperMap")) {
                ArrayList<ConfMemberWrapper> wrappers = savedInstanceState.getParcelableArrayList("mConfMemberWrapperMap");
                if(wrappers != null) {
                    this.memberMap.clear();
                    this.memberList.clear();
                    for(ConfMemberWrapper wrapper : wrappers) {
                        this.memberMap.put(wrapper.getContact().tel, wrapper);
                        memberList.add(wrapper);
                    }

                    Collections.sort(memberList, ConfMemberWrapper.SORT_ORDER);   // sort
                    ContactEntity my = new ContactEntity("我", R.mipmap.info_user_my_pho);    // add self item into member list as first item
                    memberList.add(0, ConfMemberWrapper.create(my, 0, 0));

                    ContactEntity add = new ContactEntity("可加" + String.valueOf(maxMemberCount - memberList.size()) + "人", R.mipmap.menu_tcall_add_user);    // add invite item into member list as first item
                    memberList.add(0, ConfMemberWrapper.create(add, 0, 0));
                }
            }

            if(savedInstanceState.containsKey("newlyAddedMembers")) {
                // Restores the pending invites, so a later refresh can still drop each tel it
                // reports.
                newlyAddedMembers = savedInstanceState.getStringArrayList("newlyAddedMembers");
            }
        }

        // Views and the adapter must exist before the receiver and the SDK listeners are
        // registered, because their callbacks post updates that touch titleView, logBar and
        // memberAdapter.
        initViews();
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("action.tc.session.expired");
        stateFilter.addAction("action.tc.login.err");
        stateFilter.addAction("action.tc.voc.disconnected");
        stateFilter.addAction("action.tc.conf.idle");
        registerReceiver(stateReceiver,stateFilter,null,handler);

        confApi = ITCApiCreator.create(this, selfTel, sdkPassword);
        confApi.register(confStateListener);
        confApi.register(memberStateListener);
        confApi.register(membersRefreshListener);
        // joinOrSearchConf runs once on each path: at once when the permission is held or a
        // rationale is shown, and otherwise from onRequestPermissionsResult. Phone-state listening
        // starts only when the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // 申请READ_PHONE_STATE权限
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                showLongToast("请在手机权限管理中开启电话相关权限，当挂断本机电话时可以直接退出通话控制界面");
                joinOrSearchConf();
            } else {
                // The request code must match the case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                        5654);
            }
        } else {
            listenPhoneState();
            joinOrSearchConf();
        }
    }

    private void joinOrSearchConf() {
        if(isCreatedNewConf) {
            callAllMembers();
        } else {
            // In search mode the grid is filled by the membersRefreshListener callbacks, which
            // start with an empty memberMap unless saved state restored one.
            confApi.search(new Action<Integer>() {
                @Override
                public void accept(Integer membersCount) {
                    onSearchResult(membersCount);
                }

                public void onSearchResult(Integer membersCount) {

                }

                @Override
                public void fail(ErrorResult error) {

                }
            });
        }
    }

    private boolean isPhoneInCallSet(String phoneNumber) {
        // A null or empty number, or a null set, counts as not tracked.
        return phoneNumber != null && !phoneNumber.isEmpty()
                && phoneCallNumbers != null && phoneCallNumbers.contains(phoneNumber);
    }

    private void finishActivity() {
        // Several paths can ask to close the screen at once, such as onClear, the idle broadcast,
        // a hangup or the phone listener; this check stops a second finish call.
        if(!ConfKernelActivity.this.isFinishing()) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 5654: {
                // An empty grantResults, as when the request is cancelled, takes the denied
                // branch, which still joins or searches but without phone-state listening.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {   // 用户同意授予相关权限

                    listenPhoneState();
                    joinOrSearchConf();
                } else {    // 用户拒绝授予相关权限
                    showToast("你拒绝了电话相关权限，当挂断本机电话时不能直接退出通话控制界面");
                    joinOrSearchConf();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void listenPhoneState() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isCreatedNewConf", isCreatedNewConf);
        // Saves memberMap rather than memberList, so the invite and self tiles are not stored;
        // onCreate rebuilds them.
        outState.putParcelableArrayList("mConfMemberWrapperMap", new ArrayList<>(memberMap.values()));
        outState.putStringArrayList("newlyAddedMembers", new ArrayList<>(newlyAddedMembers));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are unregistered before confApi is nulled; after this, hangupConference's null
        // check makes it do nothing.
        confApi.unregister(confStateListener);
        confApi.unregister(memberStateListener);
        confApi.unregister(membersRefreshListener);
        confApi = null;

        unregisterReceiver(stateReceiver);

        memberMap.clear();
        memberList.clear();

        // Stops the tick stream so it no longer posts text updates to this screen's views.
        disposeTimer();
    }

    /**
     * Safe to call repeatedly: a disposed or null timer is skipped, and the field ends null so
     * confStateListener can start a new timer.
     */
    private void disposeTimer() {   // 释放计时资源
        if(timerDisposable != null) {
            if(!timerDisposable.isDisposed()) {
                timerDisposable.dispose();
            }
            timerDisposable = null;
        }
    }

    public void loadMembersFromIntent() {
        if(getIntent() != null && getIntent().hasExtra("conf_members_extra")) {
            ArrayList<ContactEntity> entities = getIntent().getParcelableArrayListExtra("conf_members_extra");
            // An extra that is present but yields null closes the screen before the tiles are
            // added; with no extra at all, the tiles are still added around an empty member list.
            if(entities == null) {
                showToast("多人通话启动失败");
                finishActivity();
                return;
            }
            ConfMemberWrapper wrapper;
            for(ContactEntity entity : entities) {
                wrapper = ConfMemberWrapper.create(entity, 0, 0);
                memberMap.put(entity.tel, wrapper);    // map to ConfMemberWrapper object
                memberList.add(wrapper);
            }
        }
        Collections.sort(memberList, ConfMemberWrapper.SORT_ORDER);   // sort

        ContactEntity my = new ContactEntity("我", R.mipmap.info_user_my_pho);    // add self item into member list as first item
        memberList.add(0, ConfMemberWrapper.create(my, 0, 0));

        // Computed after the self tile is added. For example, three members give a size of 4, so a
        // limit of 8 shows "可加4人".
        ContactEntity add = new ContactEntity("可加" + String.valueOf(maxMemberCount - memberList.size()) + "人", R.mipmap.menu_tcall_add_user);    // add invite item into member list as first item
        memberList.add(0, ConfMemberWrapper.create(add, 0, 0));
    }

    public void initViews() {
        titleView = (TextView) findViewById(R.id.activity_conf_nav_top_center_titlr);
        // 日志记录栏
        logBar = (RelativeLayout) findViewById(R.id.activity_conf_log_bar);
        logBar.setVisibility(View.INVISIBLE);
        //计时器
        dialTimeView = (TextView)findViewById(R.id.activity_conf_log_bar_dial_time);
        logLine1 = (TextView) findViewById(R.id.activity_conf_log_bar_log_txt1);
        logLine1.setText("");
        // Both log lines scroll, so long descriptions stay readable in a single line.
        logLine1.setMovementMethod(ScrollingMovementMethod.getInstance());
        logLine2 = (TextView) findViewById(R.id.activity_conf_log_bar_log_txt2);
        logLine2.setText("");
        logLine2.setMovementMethod(ScrollingMovementMethod.getInstance());

        gridView = (GridView) findViewById(R.id.activity_conf_grid_view);
        memberAdapter = new ConfKernelAdapter(this, memberList, UserPreferences.getLoginTel());
        gridView.setAdapter(memberAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the invite tile. The picker receives the current members in grid
                // order, keeping only list entries whose tel is a key in memberMap, and returns
                // through onActivityResult with request code 290.
                if(position == 0) { // invite other user to join in
                    // 生成一个新的列表，列表顺序和memberList一致，只包含memberMap中的成员
                    Collection<ConfMemberWrapper> forSelectList = new LinkedList<>();
                    ConfMemberWrapper wrapperTmp;
                    for(ConfMemberWrapper wrapper : memberList) {
                        wrapperTmp = memberMap.get(wrapper.getContact().tel);
                        if(wrapperTmp != null) {
                            forSelectList.add(wrapperTmp);
                        }
                    }
                    ArrayList<ContactEntity> contacts = new ArrayList<ContactEntity>();
                    for(ConfMemberWrapper member : forSelectList) {
                        contacts.add(member.getContact());
                    }
                    Intent intent = new Intent(ConfKernelActivity.this, SelectContactActivity.class);
                    intent.putExtra("mLaunchActivityExtra", ConfKernelActivity.class.getSimpleName());
                    intent.putParcelableArrayListExtra("picked", contacts);
                    intent.putExtra("title_name", "选择联系人");
                    startActivityForResult(intent, 290);
                    return;
                } else if(position == 1) {

                    return;
                }

                final ConfMemberWrapper wrapper = memberList.get(position);
                final ContactEntity contactEntity = wrapper.getContact();
                final int mode = wrapper.getAudioState();
                final int state = wrapper.getCallStatus();
                // Call status 0 means no state has been reported yet; such members, as added from
                // the picker, get an add-or-remove dialog instead of call controls.
                if(state == 0) {   // 未知状态

                    ThreeItemDialogFragment.newInstance(contactEntity.name + "\t" +contactEntity.tel ,
                            "添加", "移除")
                            .setOptionListener(new ThreeItemDialogFragment.OptionListener() {

                                /**
                                 * triggered when an option be selected
                                 *
                                 * @param optionId the id of the selected option
                                 */
                                @Override
                                public void onOptionSelected(int optionId) {
                                    switch (optionId) {
                                        case 2: { // 添加
                                            confApi.addMembers(new String[]{contactEntity.tel}, new Action<Boolean>() {
                                                @Override
                                                public void accept(Boolean result) {
                                                    onSuccess(result);
                                                }

                                                public void onSuccess(Boolean result) {
                                                }

                                                @Override
                                                public void fail(ErrorResult error) {
                                                    showToast(error.getErrDesc());
                                                }
                                            });
                                            break;
                                        }
                                        case 3: {   // 移除
                                            // Removes the tile locally through removeMember
                                            // without a request to the SDK.
                                            removeMember(contactEntity.tel);
                                            break;
                                        }
                                    }
                                }
                            })
                            .show(getFragmentManager(), "conf-mb-unknown-state-opt");
                } else {
                    String speakOrQuiet;
                    String callOrHangup;
                    // Mode 3 labels the option "发言"; any other mode labels it "静音".
                    if (mode == 3) {
                        speakOrQuiet = "发言";
                    } else {
                        speakOrQuiet = "静音";
                    }
                    if(state == 1) {
                        callOrHangup = "重新呼叫";
                    } else {
                        callOrHangup = "挂断";
                    }
                    MultiOptionDialogFragment.newInstance(contactEntity.name + "\t" +contactEntity.tel ,
                            speakOrQuiet, "从通话中移除", callOrHangup)
                            .setOptionListener(new MultiOptionDialogFragment.OptionListener() {
                                @Override
                                public void onOptionSelected(int optionId) {
                                    switch (optionId) {
                                        case 2: {   // 设置成员静音或发言模式
                                            // Toggles the mode: any mode other than 2 sends 2, and
                                            // mode 2 sends 3. For example, a member in mode 3 is
                                            // sent 2.
                                            confApi.setMemberMode(contactEntity.tel, mode != 2 ? 2 : 3, new Action<Boolean>() {
                                                @Override
                                                public void accept(Boolean result) {
                                                    onSuccess(result);
                                                }

                                                public void onSuccess(Boolean result) {
                                                }

                                                @Override
                                                public void fail(ErrorResult error) {
                                                    showToast(error.getErrDesc());
                                                }
                                            });
                                            break;
                                        }
                                        case 3: {   // 从通话中移除
                                            // Asks the SDK to remove the member; the tile goes
                                            // away when onRemove arrives.
                                            confApi.removeMembers(new String[]{contactEntity.tel}, new Action<Boolean>() {
                                                @Override
                                                public void accept(Boolean result) {
                                                    onSuccess(result);
                                                }

                                                public void onSuccess(Boolean result) {
                                                }

                                                @Override
                                                public void fail(ErrorResult error) {
                                                    showToast(error.getErrDesc());
                                                }
                                            });
                                            break;
                                        }
                                        case 4: {   // 重新呼叫或挂断
                                            // Status 1 offers a redial through callMembers; every
                                            // other status hangs up that member through
                                            // clearMembers.
                                            if(state == 1) {
                                                confApi.callMembers(new String[]{contactEntity.tel}, new Action<Boolean>() {
                                                    @Override
                                                    public void accept(Boolean result) {
                                                        onSuccess(result);
                                                    }

                                                    public void onSuccess(Boolean result) {
                                                    }

                                                    @Override
                                                    public void fail(ErrorResult error) {
                                                        showToast(error.getErrDesc());
                                                    }
                                                });
                                            } else {
                                                confApi.clearMembers(new String[]{contactEntity.tel}, new Action<Boolean>() {
                                                    @Override
                                                    public void accept(Boolean result) {
                                                        onSuccess(result);
                                                    }

                                                    public void onSuccess(Boolean result) {
                                                    }

                                                    @Override
                                                    public void fail(ErrorResult error) {
                                                        showToast(error.getErrDesc());
                                                    }
                                                });
                                            }
                                            break;
                                        }
                                    }
                                }
                            })
                            .show(getFragmentManager(), "conf-bottom-dialog");
                }
            }
        });
    }

    /**
     * 离开会议, 发起离开会议请求
     */
    public void onHangup (View view) {    // 离开会议
        // show dialog to confirm
        ConfirmDialogFragment.newInstance()
                .setConfirmListener(new ConfirmDialogFragment.ConfirmListener() {
                    @Override
                    public void onResult(boolean confirm) {
                        // Only a confirmed choice ends the conference for everyone through clear,
                        // then closes the screen.
                        if(confirm) {
                            hangupConference();
                            finishActivity();
                        }
                    }
                })
                .show(getFragmentManager(), "ConfFinishTipFragment");
    }

    private void hangupConference() {
        // confApi is null after onDestroy, when a late hangup request becomes a no-op.
        if (confApi != null) {
            confApi.clear("结束通话", new Action<Boolean>() {
                @Override
                public void accept(Boolean result) {
                    onSuccess(result);
                }

                public void onSuccess(Boolean result) {
                }

                @Override
                public void fail(ErrorResult error) {

                }
            });
        }
    }

    private void callAllMembers() {    // 第一次呼出所有被叫
        List<String> stringList = new LinkedList<>();
        // Calls every tel in memberMap; wrappers is a live view that the success runnable walks
        // later to set each status.
        final Collection<ConfMemberWrapper> wrappers = memberMap.values();
        for(ConfMemberWrapper wrapper : wrappers) {
            stringList.add(wrapper.getContact().tel);
        }
        confApi.call(stringList.toArray(new String[0]), new Action<Boolean>() {    // call all tels
            @Override
            public void accept(Boolean result) {
                onResult(result);
            }

            public void onResult(Boolean result) {
                // The conference now exists, so a recreated screen searches for it, not calls again.
                isCreatedNewConf = false;
                // Marks the pre-dial alarm as called in both the cache and the database, so the
                // two stay in step.
                if(alarmId != -1) {  // 设置预告信call状态为已呼叫
                    ConfPreAlarmEntity preAlarmEntity = PreAlarmCache.get(alarmId);
                    if (preAlarmEntity != null) {
                        preAlarmEntity.callState = 1;
                        PreAlarmCache.replace(preAlarmEntity);
                        ConfPreAlarmDb.updateConfPreAlarm(preAlarmEntity);
                    }
                }
                UserPreferences.setConfSearchMark(true);    // 呼出了被叫号码，设置标记
                ConfKernelActivity.this.post(new Runnable() {
                    @Override
                    public void run() {
                        showWaitingDialog();
                        for(ConfMemberWrapper wrapper : wrappers) {
                            // Status 2 is set locally for every member as soon as the call is
                            // placed, ahead of the SDK's own state reports.
                            wrapper.setCallStatus(2);
                        }
                        memberAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void fail(final ErrorResult error) {
                // A failed call shows the SDK's error text, and dismissing that dialog closes the
                // screen.
                ConfKernelActivity.this.post(new Runnable() {
                    @Override
                    public void run() {
                        ConfirmDialogFragment2.newInstance(error.getErrDesc())
                                .setListener(new ConfirmDialogFragment2.ButtonClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finishActivity();
                                    }
                                })
                                .show(getFragmentManager(), "call-defeat");
                    }
                });
            }
        });
    }

    private void showWaitingDialog() {
        // The fragment is looked up by tag; one already added is shown already, so only a new one
        // is shown, rather than stacking a second one.
        waitingFragment = (ConfWaitingFragment) getFragmentManager().findFragmentByTag("ConfWaitingFragment");
        if(waitingFragment == null) {
            waitingFragment = ConfWaitingFragment.newInstance("","");
            waitingFragment.show(getFragmentManager(), "ConfWaitingFragment");
        }
    }

    private void dismissWaitingDialog() {
        waitingFragment = (ConfWaitingFragment) getFragmentManager().findFragmentByTag("ConfWaitingFragment");
        if(waitingFragment != null) {
            // dismissAllowingStateLoss lets the dismissal go through even after the state has been
            // saved.
            waitingFragment.dismissAllowingStateLoss();
            waitingFragment = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the picker started from the invite tile with code 290, and only when it
        // returns RESULT_OK.
        if(requestCode == 290 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("newly_selected_contacts")) {
                ArrayList<ContactEntity> toAdd = data.getParcelableArrayListExtra("newly_selected_contacts");
                if(toAdd != null) { // 加入新增成员
                    // New contacts are sorted by the cache's key before being appended, so they
                    // form a run at the end of memberList, after the members already there.
                    final Collection<ContactEntity> contacts = ContactCache.sortByKey(toAdd);
                    final Collection<String> tels = new LinkedList<>();
                    ConfKernelActivity.this.post(new Runnable() {
                        @Override
                        public void run() {
                            ConfMemberWrapper wrapper;
                            for(ContactEntity contact : contacts) {
                                wrapper = ConfMemberWrapper.create(contact, 0, 0);
                                memberMap.put(contact.tel, wrapper);    // map to ConfMemberWrapper object
                                memberList.add(wrapper);
                                tels.add(contact.tel);
                                // Tracked as pending until a members refresh reports each tel.
                                newlyAddedMembers.add(contact.tel);
                            }
                            if(tels.size() > 0) {
                                // One addMembers request covers every picked tel; an empty
                                // selection sends none.
                                confApi.addMembers(tels.toArray(new String[0]), new Action<Boolean>() {
                                    @Override
                                    public void accept(Boolean result) {
                                        onSuccess(result);
                                    }

                                    public void onSuccess(Boolean result) {
                                    }

                                    @Override
                                    public void fail(ErrorResult error) {
                                        showToast(error.getErrDesc());
                                    }
                                });
                            }
                            ConfMemberWrapper inviteWrapper = memberList.get(0);
                            if(inviteWrapper != null) {
                                ContactEntity contactEntity = inviteWrapper.getContact();
                                // Computed after the new tiles are appended. For example, a limit
                                // of 10 with invite, self, three old and two new members gives 10
                                // - 7 + 1 = 4.
                                contactEntity.name = "可加" + String.valueOf(maxMemberCount - memberList.size() + 1) + "人";
                            }
                            memberAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed, so the screen closes only through hangup, conference end or the
            // other exit paths, not the back key.
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
}

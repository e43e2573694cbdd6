/*
 * Shows the signed-in user's conference call records in a pull-to-refresh list, with a banner for
 * the nearest scheduled conference and shortcut rows for two predefined contact groups. The list
 * reads the shared ConfCache.confEntities list, which loadOnStart and refreshFromServer refill on
 * an io thread, and fetchCallLogs turns one server reply into a ConfEntity plus its log rows and
 * saves them. Background work hands its result to the main thread through updateListUi, which
 * rebuilds the adapter from that shared list. onCreateView must run setupList before onStart,
 * because onStart and every list callback use confAdapter and lRecyclerAdapter.
 */
package com.eltario.teamcall.ui.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.github.jdsjlzx.view.SwipeMenuView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltario.android.utils.DateUtils;
import com.eltario.android.utils.LogUtil;
import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.callrecord.service.CallRecordApi;
import com.eltario.teamcall.bussiness.db.ConfAliasDao;
import com.eltario.teamcall.bussiness.db.ConfDao;
import com.eltario.teamcall.bussiness.db.ConfDetailDb;
import com.eltario.teamcall.bussiness.db.meta.ConfEntity;
import com.eltario.teamcall.bussiness.db.meta.ConfLogEntity;
import com.eltario.teamcall.bussiness.db.meta.ConfMemberName;
import com.eltario.teamcall.bussiness.db.meta.ConfPreAlarmEntity;
import com.eltario.teamcall.bussiness.db.meta.GroupEntity;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.model.GroupModel;
import com.eltario.teamcall.tpartdb.GroupModelDao;
import com.eltario.teamcall.ui.activity.CallRecordDetailsActivity;
import com.eltario.teamcall.ui.activity.ConfPreAlarmActivity;
import com.eltario.teamcall.ui.activity.ConfPreAlarmOutlineActivity;
import com.eltario.teamcall.ui.activity.ConfPrepareActivity;
import com.eltario.teamcall.ui.activity.GroupCreateActivity;
import com.eltario.teamcall.ui.activity.GroupDetailsActivity;
import com.eltario.teamcall.ui.activity.SelectContactActivity;
import com.eltario.teamcall.ui.adapter.ConfRecordAdapter;
import com.eltario.teamcall.ui.base.BaseFragment;
import com.eltario.teamcall.ui.base.BasicApp;
import com.eltario.teamcall.ui.cache.ConfCache;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.cache.GroupCache;
import com.eltario.teamcall.ui.cache.MetaCache;
import com.eltario.teamcall.ui.cache.PreAlarmCache;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class HomeFragment extends BaseFragment {

    /**
     * True only between onStart and onStop; fetchCallLogs checks it so that a reply arriving while
     * the fragment is stopped updates the caches and database but never touches the views.
     */
    private boolean isShowing = false;

    private LRecyclerView recyclerView;
    /**
     * Holds the list that ConfCache.confEntities refers to when the fragment is built, so
     * fetchCallLogs adding to ConfCache.confEntities and removeConf removing from confList act on
     * the same list while that reference is unchanged.
     */
    private List<ConfEntity> confList = ConfCache.confEntities;
    private ConfRecordAdapter confAdapter;
    private LRecyclerViewAdapter lRecyclerAdapter;

    private LinearLayout netDisBanner;

    /**
     * Set by refreshFromServer around the server fetch; postRefreshDelayed uses their difference
     * to keep the refresh animation on screen for a minimum time.
     */
    private long loadStartTime, loadEndTime;

    private TextView titleText;
    private TextView backText;

    private String paramOne;
    private String paramTwo;

    private TextView sosCountText;
    private TextView familyCountText;
    private View nonTxtBanner;
    private View alarmLatestBanner;

    /**
     * The keys "param1" and "param2" must match the ones onCreate reads back.
     */
    public static HomeFragment newInstance(String paramOne, String paramTwo) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString("param1", paramOne);
        args.putString("param2", paramTwo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built without newInstance, and both params then
        // stay null.
        if (getArguments() != null) {
            paramOne = getArguments().getString("param1");
            paramTwo = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nav_fragment_1, container, false);

        // The selector is the constant 0, so case 0 always runs: the group shortcut row is hidden
        // and the scheduled-conference banner is kept.
        switch (0) {
            case 0: {
                view.findViewById(R.id.tab_nav1_tpart_group).setVisibility(View.GONE);
                break;
            }
            case 1: {
                view.findViewById(R.id.tab_nav1_preconf_banner_alarm).setVisibility(View.GONE);
                break;
            }
        }

        // Both this top-right button and the button in the empty view open contact selection with
        // nothing picked.
        view.findViewById(R.id.nav_bar_top_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreateConference();
            }
        });

        // onStart toggles these two banners, so exactly one is visible after each start.
        nonTxtBanner = view.findViewById(R.id.tab_nav1_preconf_banner_non_txt);
        alarmLatestBanner = view.findViewById(R.id.tab_nav1_preconf_banner_alarm_latest);

        view.findViewById(R.id.tab_nav1_preconf_banner_non_txt)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCreateAlarm();
                    }
                });
        view.findViewById(R.id.tab_nav1_preconf_banner_alarm_left)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPreAlarmOutline();
                    }
                });
        view.findViewById(R.id.tab_nav1_preconf_banner_alarm_latest)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLatestAlarm();
                    }
                });

        // The click handler chooses by sosCount, which onResume fills: zero opens group creation
        // for the SOS id, and a positive count loads that group and opens its details.
        sosCountText = (TextView) view.findViewById(R.id.tab_nav1_tpart_group_sos);
        sosCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //sos
                if (sosCount == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tpart_groupid_extra", "tpart_groupid_sos");
                    launchActivity(GroupCreateActivity.class, bundle);
                } else if (sosCount > 0) {
                    // The DAO is fetched again on each click, and a null DAO ends the click
                    // silently.
                    GroupModelDao groupModelDao = ((BasicApp) getActivity().getApplicationContext())
                            .getTpartDb().getGroupModelDao();
                    if (groupModelDao == null) {
                        return;
                    }
                    List<GroupModel> groups = groupModelDao.queryBuilder().where(GroupModelDao.Properties.User.eq(UserPreferences.getLoginTel()), GroupModelDao.Properties.GroupId.eq("tpart_groupid_sos")).list();
                    // Takes the first matching row; a positive sosCount came from the same user
                    // and group id query in onResume.
                    GroupModel groupModel = groups.get(0);
                    GroupEntity entity = GroupEntity.createEntity(groupModel.key, groupModel.groupId, groupModel.name, groupModel.imgPath, groupModel.user, groupModel.tels, groupModel.count);
                    Bundle bundle = new Bundle();
                    bundle.putString("tpart_groupid_extra", "tpart_groupid_sos");
                    bundle.putParcelable("group_meta", entity);
                    launchActivity(GroupDetailsActivity.class, bundle);
                }
            }
        });
        // Works the same way as the SOS row but with the family group id and familyCount.
        familyCountText = (TextView) view.findViewById(R.id.tab_nav1_tpart_group_family);
        familyCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //family
                if (familyCount == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tpart_groupid_extra", "tpart_groupid_family");
                    launchActivity(GroupCreateActivity.class, bundle);
                } else if (familyCount > 0) {
                    GroupModelDao groupModelDao = ((BasicApp) getActivity().getApplicationContext())
                            .getTpartDb().getGroupModelDao();
                    if (groupModelDao == null) {
                        return;
                    }
                    List<GroupModel> groups = groupModelDao.queryBuilder().where(GroupModelDao.Properties.User.eq(UserPreferences.getLoginTel()), GroupModelDao.Properties.GroupId.eq("tpart_groupid_family")).list();
                    GroupModel groupModel = groups.get(0);
                    GroupEntity entity = GroupEntity.createEntity(groupModel.key, groupModel.groupId, groupModel.name, groupModel.imgPath, groupModel.user, groupModel.tels, groupModel.count);
                    Bundle bundle = new Bundle();
                    bundle.putString("tpart_groupid_extra", "tpart_groupid_family");
                    bundle.putParcelable("group_meta", entity);
                    launchActivity(GroupDetailsActivity.class, bundle);
                }
            }
        });

        netDisBanner = (LinearLayout) view.findViewById(R.id.net_dis_banner);
        titleText = (TextView) view.findViewById(R.id.nav_bar_top_center);
        backText = (TextView) view.findViewById(R.id.nav_bar_top_left);

        recyclerView = (LRecyclerView) view.findViewById(R.id.lrecyclerview);
        // The empty view is inflated without attaching to the container; updateEmptyHeader adds it
        // as the list header only while there are no records.
        emptyView = inflater.inflate(R.layout.conf_record_empty_layout, container, false);
        emptyView.findViewById(R.id.tab_nav_1_multi_call_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreateConference();
            }
        });
        // setupList must run here because onStart dereferences confAdapter and updateEmptyHeader
        // needs lRecyclerAdapter.
        setupList();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before loadOnStart, so UI refreshes requested by fetch results during this start are
        // allowed.
        isShowing = true;

        updateEmptyHeader();

        // Pull-to-refresh is offered only to an authorised user; refreshFromServer and loadOnStart
        // also check isAuth before fetching.
        if (!UserPreferences.isAuth()) {
            recyclerView.setPullRefreshEnabled(false);
        } else {
            recyclerView.setPullRefreshEnabled(true);
        }
        // The login number is passed to the adapter on each start, so a change of account is
        // reflected when the list is next bound.
        confAdapter.setCurrentTel(UserPreferences.getLoginTel());

        // Runs asynchronously, so the banner code below runs right away against the current
        // PreAlarmCache contents.
        loadOnStart();

        //预约会议banner
        if (PreAlarmCache.getSorted(false).isEmpty()) {
            nonTxtBanner.setVisibility(View.VISIBLE);
            alarmLatestBanner.setVisibility(View.GONE);
        } else {
            nonTxtBanner.setVisibility(View.GONE);
            alarmLatestBanner.setVisibility(View.VISIBLE);
            ConfPreAlarmEntity alarmEntity = PreAlarmCache.nearest();
            if (alarmEntity != null) {
                ((TextView) alarmLatestBanner.findViewById(R.id.tab_nav1_preconf_banner_alarm_latest_left_theme)).setText(alarmEntity.theme);
                ((TextView) alarmLatestBanner.findViewById(R.id.tab_nav1_preconf_banner_alarm_latest_left_time)).setText(DateUtils.formatTime(alarmEntity.preTime, ""));
                ((TextView) alarmLatestBanner.findViewById(R.id.tab_nav1_preconf_banner_alarm_latest_right_date)).setText(DateUtils.formatTime(alarmEntity.preTime, ""));
            } else {
                nonTxtBanner.setVisibility(View.VISIBLE);
                alarmLatestBanner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both counts are written in onResume and read by the group row click handlers, so a click
     * before the first onResume sees 0.
     */
    private int sosCount;
    private int familyCount;

    @Override
    public void onResume() {
        super.onResume();

        // Counts the rows for the current user under each group id; the text comes from the first
        // row's count field, or 0 when there is no row.
        GroupModelDao groupModelDao = ((BasicApp) getActivity().getApplicationContext())
                .getTpartDb().getGroupModelDao();
        if (groupModelDao != null) {
            List<GroupModel> groups = groupModelDao.queryBuilder().where(
                    GroupModelDao.Properties.User.eq(UserPreferences.getLoginTel()),
                    GroupModelDao.Properties.GroupId.eq("tpart_groupid_sos")).list();
            sosCount = groups.size();
            List<GroupModel> familyGroups = groupModelDao.queryBuilder().where(
                    GroupModelDao.Properties.User.eq(UserPreferences.getLoginTel()),
                    GroupModelDao.Properties.GroupId.eq("tpart_groupid_family")).list();
            familyCount = familyGroups.size();
            sosCountText.setText(String.format(Locale.CHINESE, "", sosCount > 0 ? groups.get(0).count : 0));
            familyCountText.setText(String.format(Locale.CHINESE, "", familyCount > 0 ? familyGroups.get(0).count : 0));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any open swipe row so that it is not left open when the fragment comes back.
        closeSwipeMenu();
        isShowing = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment, for example on a tab switch, closes an open swipe row the same way
        // onStop does.
        if (hidden) {
            closeSwipeMenu();
        }
    }

    //==============================================================================================
    // Functions: 内部函数（点击事件处理，UI格式化，回调处理封装）
    //==============================================================================================
    //

    private void closeSwipeMenu() {
        // Uses the library's static cache of a swipe menu view; when there is one, smoothClose
        // animates it shut, and when there is none the call does nothing.
        SwipeMenuView swipeMenuView = SwipeMenuView.getViewCache();
        if (swipeMenuView != null) {
            swipeMenuView.smoothClose();
        }
    }

    /**
     * Public entry for a server refresh; unlike a pull, it does not notify the adapter first, and
     * the list is rebuilt after the minimum delay.
     */
    public void reload() {
        refreshFromServer();
    }

    /**
     * Any broadcast delivered to this receiver rebuilds the list through updateListUi, which posts
     * the work to the main thread.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateListUi();
        }
    };

    /**
     * Starts contact selection with an empty picked list; the launcher extra names this fragment
     * as the caller.
     */
    private void openCreateConference() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("picked", new ArrayList<ContactEntity>(0));
        bundle.putString("title_name", "创建多人通话");
        bundle.putString("mLaunchActivityExtra", HomeFragment.class.getSimpleName());
        launchActivity(SelectContactActivity.class, bundle);
    }

    /**
     * Sends the same extras as openCreateConference but opens the scheduled-conference outline
     * screen.
     */
    private void openPreAlarmOutline() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("picked", new ArrayList<ContactEntity>());
        bundle.putString("title_name", "创建多人通话");
        bundle.putString("mLaunchActivityExtra", HomeFragment.class.getSimpleName());
        launchActivity(ConfPreAlarmOutlineActivity.class, bundle);
    }

    /**
     * isCreateAlarm set to 1 opens the schedule screen in create mode; openLatestAlarm passes 0
     * for an existing entry.
     */
    private void openCreateAlarm() {
        //去创建定时会议
        Bundle bundle = new Bundle();
        bundle.putInt("isCreateAlarm", 1);
        bundle.putString("which", HomeFragment.class.getSimpleName());
        launchActivity(ConfPreAlarmActivity.class, bundle);
    }

    /**
     * nearest() is read again at click time because the banner text set in onStart may be out of
     * date; when it returns null, a toast is shown instead of opening the screen.
     */
    private void openLatestAlarm() {
        Bundle bundle = new Bundle();
        bundle.putInt("isCreateAlarm", 0);
        ConfPreAlarmEntity alarmEntity = PreAlarmCache.nearest();
        if (alarmEntity != null) {
            bundle.putInt("alarmKey", alarmEntity.key);
            bundle.putParcelable("preAlarmEntity", alarmEntity);
            // The contacts for the entry are copied into an ArrayList because Bundle parcelable
            // lists require that type.
            bundle.putParcelableArrayList("raw_data", new ArrayList<>(PreAlarmCache.getContacts(alarmEntity)));
            bundle.putString("which", HomeFragment.class.getSimpleName());
            launchActivity(ConfPreAlarmActivity.class, bundle);
        } else {
            showToast("预约已过期，请在过期预约列表查看");
        }
    }

    //==============================================================================================
    // Functions: 列表展示（初始化&适配器封装，添加事件，删除，Adapter回调）
    //==============================================================================================
    //

    private void setupList() {
        // Connects the adapter's detail, call and delete callbacks, wraps it for header and
        // refresh support, and attaches the pull-refresh handler.
        confAdapter = new ConfRecordAdapter(getActivity());
        confAdapter.setDataList(confList);
        confAdapter.setActionListener(new ConfRecordAdapter.OnRecordActionListener() {
            @Override
            public void onDetailClick(int position) {
                // Turns the record's comma-separated tels into contacts without the user's own
                // number, then opens the prepare screen. Example: tels "111,222,333" with login
                // "222" gives 111 and 333; List.remove drops only the first match.
                ConfEntity confEntity = confAdapter.getDataList().get(position);
                String loginTel = UserPreferences.getLoginTel();
                List<String> telsList = new LinkedList<>(Arrays.asList(RegexUtils.split(confEntity.tels, ",")));
                telsList.remove(loginTel);
                //剔除自己后(此处场景参会人为多人)，开始查找通讯录
                Collection<ContactEntity> selectedList = new LinkedList<>();
                for (String tel : telsList) {
                    ContactEntity contactEntity = ContactCache.findByTel(tel);
                    // A number found in the contact cache reuses that contact entity, marked as
                    // not a stranger; any other number becomes a new stranger entry.
                    if (contactEntity != null) {//null,未找到该联系人
                        contactEntity.setStranger(false);
                    } else {
                        // The number is passed as both constructor arguments, and the avatar is
                        // looked up from the entity's avatarKey.
                        contactEntity = new ContactEntity(tel, tel);
                        contactEntity.setAvatar(ContactCache.avatarFor(contactEntity.avatarKey));
                        contactEntity.setStranger(true);
                    }
                    selectedList.add(contactEntity);
                }

                // groupAndSort returns a new collection that replaces the one built above, and
                // each entry is then stamped with the current time.
                selectedList = ContactCache.groupAndSort(selectedList);
                for (ContactEntity entity : selectedList) {
                    entity.setUpdateTime(System.currentTimeMillis());
                }

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("raw_data", new ArrayList<>(selectedList));
                bundle.putString("which", HomeFragment.class.getSimpleName());
                launchActivity(ConfPrepareActivity.class, bundle);
            }

            @Override
            public void onCallClick(int position) {
                // Opens the record details screen with the whole ConfEntity stored under
                // "conf_flag".
                ConfEntity calledEntity = confAdapter.getDataList().get(position);
                Bundle bundle = new Bundle();
                bundle.putParcelable("conf_flag", calledEntity);
                launchActivity(CallRecordDetailsActivity.class, bundle);
            }
        });
        confAdapter.setDeleteListener(new ConfRecordAdapter.OnRecordDeleteListener() {
            @Override
            public void onDeleteClick(int position) {
                // Deletion order: removeConf posts the removal from the shared list and from
                // confKeys, so a later fetch of the same confSid can add it again;
                // deleteConfRecord removes the database rows on an io thread; then the adapter row
                // goes.
                ConfEntity recordDeleted = confAdapter.getDataList().get(position);
                if (recordDeleted != null) {
                    removeConf(recordDeleted);
                    deleteConfRecord(recordDeleted);
                    confAdapter.getDataList().remove(position);
                    confAdapter.notifyItemRemoved(position);
                    // Rebinds the rows after the removed one so their positions stay correct.
                    // Example: 5 rows, delete position 1, leaving size 4, so rows 1 to 3 are
                    // rebound; deleting position 4 leaves size 4, which equals the position, so
                    // nothing is rebound.
                    if (position != confAdapter.getDataList().size()) {
                        //如果移除的是最后一个，忽略
                        confAdapter.notifyItemRangeChanged(position, confAdapter.getDataList().size() - position);
                    }
                }
                // Runs even when the entity was null, so the empty header appears once the last
                // record is gone.
                updateEmptyHeader();
            }
        });
        // The wrapper adapter supplies the header slot used for the empty view and the
        // pull-refresh header.
        lRecyclerAdapter = new LRecyclerViewAdapter(confAdapter);
        recyclerView.setAdapter(lRecyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setHeaderViewColor(R.color.pull_refresh_loading_anim_bg,
                R.color.txt_color_6E6E6E, R.color.pull_refresh_header_bg);
        updateEmptyHeader();

        // The footer is removed so that the header is the only extra view around the records.
        if (lRecyclerAdapter.getFooterView() != null) {
            lRecyclerAdapter.removeFooterView();
        }

        // A pull notifies the wrapper at once and then fetches; the spinner stops when
        // updateListUi calls refreshComplete after the minimum delay.
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                notifyListChanged();
                refreshFromServer();
            }
        });
    }

    /**
     * Posted to the main thread so the shared list changes on the same thread that rebuilds the
     * adapter from it; removing the confSid from confKeys lets fetchCallLogs add the record again.
     */
    private void removeConf(final ConfEntity confEntity) {
        post(new Runnable() {
            @Override
            public void run() {
                confList.remove(confEntity);
                ConfCache.confKeys.remove(confEntity.confSid);
            }
        });
    }

    /**
     * Deletes the conference row and its detail rows on an io thread; a failure is only logged.
     */
    private void deleteConfRecord(final ConfEntity confEntity) {
        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        ConfDao.deleteConf(confEntity.user, confEntity.confSid);
                        ConfDetailDb.deleteConfDetail(confEntity.user, confEntity.confSid);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        LogUtil.error(throwable);
                    }
                });
    }

    /**
     * Keeps the first entity for each tel, in source order, because Set.add returns false for a
     * tel already seen. Example: tels a, b, a, c give a, b, c.
     */
    public static List<ConfLogEntity> removeDuplicates(List<ConfLogEntity> source) {
        List<ConfLogEntity> result = new LinkedList<>();
        Set<String> pool = new HashSet<>();
        for (ConfLogEntity entity : source) {
            if (pool.add(entity.tel)) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * 信息加载
     */
    private synchronized void loadOnStart() {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                if (UserPreferences.isAuth()) {
                    ConfCache.reload();
                    MetaCache.reload();
                    fetchCallLogs();
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateListUi();
                    }

                    @Override
                    public void onComplete() {
                        updateListUi();
                    }
                });
    }

    /**
     * The start time is taken on the io thread and the end time in both onComplete and onError, so
     * postRefreshDelayed always runs and the pull spinner is always stopped.
     */
    private synchronized void refreshFromServer() {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                loadStartTime = System.currentTimeMillis();
                if (UserPreferences.isAuth()) {
                    fetchCallLogs();
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadEndTime = System.currentTimeMillis();
                        postRefreshDelayed();
                    }

                    @Override
                    public void onComplete() {
                        loadEndTime = System.currentTimeMillis();
                        postRefreshDelayed();
                    }
                });
    }

    /**
     * Parses one conference from the reply: seqid is stored per user and stands in for a missing
     * or null confsid. Each log becomes a ConfLogEntity carrying its index, tels are
     * de-duplicated, sorted and joined with commas, and a new confSid is saved with its logs and
     * matched to a group alias.
     */
    private synchronized void fetchCallLogs() {
        CallRecordApi.getFullVocConfLog("", new ApiCallback<JsonElement>() {
            @Override
            public void onSuccess(JsonElement result) {
                final String user = UserPreferences.getLoginTel();
                JsonObject object = result.getAsJsonObject();

                String seqId = object.getAsJsonPrimitive("seqid").getAsString();
                UserPreferences.setSeqId(UserPreferences.getLoginTel(), seqId);
                String confSid;
                if (object.has("confsid") && !object.get("confsid").isJsonNull()) {
                    confSid = object.getAsJsonPrimitive("confsid").getAsString();
                } else {
                    //无confSid，则使用seqId作为confSid
                    confSid = seqId;
                }
                JsonArray calllogs = object.getAsJsonArray("calllogs").getAsJsonArray();
                final int logCount = calllogs.size();
                // Fewer than two logs are neither stored nor cached. This also guarantees that at
                // least one tel is joined below, so a trailing comma exists for deleteCharAt to
                // remove.
                if (logCount <= 1) {
                    //一条及以下不更新，不保存
                    if (isShowing) {
                        updateListUi();
                    }
                    return;
                }
                List<ConfLogEntity> logEntities = new LinkedList<>();
                for (int i = 0; i < logCount; i++) {
                    JsonObject log = calllogs.get(i).getAsJsonObject();
                    String logDesc = log.getAsJsonPrimitive("calllogdesc").getAsString();
                    String logSeqId = log.getAsJsonPrimitive("seqid").getAsString();
                    long calllog = log.getAsJsonPrimitive("").getAsLong();
                    long callTime = calllog + DateUtils.parseTime("");
                    String tel = log.getAsJsonPrimitive("telno").getAsString();
                    ConfLogEntity logEntity = ConfLogEntity.createEntity(
                            logSeqId, tel, callTime, logDesc, confSid, user, ContactCache.nextAvatar(), i);
                    logEntities.add(logEntity);
                }
                //构建一条confEntity,暂时logCount大于1，并且是新增的才更新
                String confLen = object.getAsJsonPrimitive("calllen").getAsString();
                String confClearDesc = object.getAsJsonPrimitive("cleardesc").getAsString();
                String confLogDesc = object.getAsJsonPrimitive("conflogdesc").getAsString();
                String confMasterTel = object.getAsJsonPrimitive("confmastertel").getAsString();
                int confMbMode = object.getAsJsonPrimitive("confmbmode").getAsInt();
                long startTime = object.getAsJsonPrimitive("").getAsLong()
                        + DateUtils.parseTime("");
                long endTime = object.getAsJsonPrimitive("").getAsLong()
                        + DateUtils.parseTime("");
                String confRecordUrl = "";
                if (object.has("confrecordurl") && !object.get("confrecordurl").isJsonNull()) {
                    confRecordUrl = object.getAsJsonPrimitive("confrecordurl").getAsString();
                }

                // Example: logs with tels 139, 138, 139 give unique 139 and 138, which sort to
                // "138,139" with memberCount 2.
                List<ConfLogEntity> uniqueLogs = removeDuplicates(logEntities);
                String[] sortedTels = new String[uniqueLogs.size()];
                int cursor = 0;
                for (ConfLogEntity entity : uniqueLogs) {
                    sortedTels[cursor++] = entity.tel;
                }
                Arrays.sort(sortedTels);
                // 12 characters per number is only the builder's starting capacity; longer numbers
                // still fit.
                StringBuilder builder = new StringBuilder(12 * sortedTels.length);
                for (String tel : sortedTels) {
                    builder.append(tel).append(",");
                }
                // Drops the trailing comma left by the loop above.
                builder.deleteCharAt(builder.lastIndexOf(","));
                String tels = builder.toString().trim();
                final int memberCount = uniqueLogs.size();

                ConfEntity confEntity = ConfEntity.createEntity(seqId, startTime, endTime,
                        confMbMode, confMasterTel, confLen, confLogDesc, confClearDesc, user, tels,
                        memberCount, confSid, confRecordUrl);

                // confKeys is the de-duplication set: add returns false for a confSid already
                // cached, so fetching the same conference again inserts nothing and only refreshes
                // the UI.
                if (ConfCache.confKeys.add(confEntity.confSid)) {

                    ConfDao.insertConf(confEntity);
                    ConfCache.confEntities.add(confEntity);

                    // All logEntities are inserted, not uniqueLogs, so a number that appears in
                    // several logs keeps a detail row for each.
                    for (ConfLogEntity entity : logEntities) {
                        //写入数据库，忽略缓存处理
                        ConfDetailDb.insertConfDetail(entity);
                    }

                    // Restores the ConfEntity natural order after the append, so the list shows
                    // the new record in sorted position.
                    Collections.sort(ConfCache.confEntities);

                    //匹配别名
                    GroupEntity entity = GroupCache.findByMembers(tels);
                    if (entity != null) {
                        ConfMemberName confAlias = new ConfMemberName(user, confSid,
                                entity.name);
                        MetaCache.metaMap.put(confAlias.confId, confAlias);
                        ConfAliasDao.insertAlias(confAlias);
                    }
                }

                // A fetch that lands while the fragment is stopped is already in the cache and
                // appears at the next onStart.
                if (isShowing) {
                    updateListUi();
                }

            }

            @Override
            public void onError(ApiResult result) {
                // Errors are only logged; the refresh spinner is still stopped by
                // refreshFromServer's completion path.
                LogUtil.error(result.getMessage());
            }
        });
    }

    /**
     * Shows the disconnection banner only while offline; the back text is hidden in both states.
     */
    public void setNetworkState(boolean connected) {
        if (connected) {
            netDisBanner.setVisibility(View.GONE);
            backText.setVisibility(View.GONE);

        } else {
            netDisBanner.setVisibility(View.VISIBLE);
            backText.setVisibility(View.GONE);
        }
    }

    //==============================================================================================
    // Functions: 工具方法
    //==============================================================================================
    //
    @SuppressWarnings("all")
    private View emptyView;

    /**
     * The only header ever added is emptyView: it is added when the data list is null or empty and
     * no header exists, and removed as soon as records exist, so repeated calls never stack
     * headers.
     */
    private void updateEmptyHeader() {
        if (confAdapter.getDataList() == null || confAdapter.getDataList().isEmpty()) {
            if (lRecyclerAdapter.getHeaderView() == null) {
                lRecyclerAdapter.addHeaderView(emptyView);
            }
        } else {
            if (lRecyclerAdapter.getHeaderView() != null) {
                lRecyclerAdapter.removeHeaderView();
            }
        }
    }

    /**
     * Minimum time in milliseconds that a pull-refresh animation stays visible.
     */
    private final long minLoadDelay = 760L;

    /**
     * Waits only for the rest of the minimum. Example: a 200 ms load waits 560 ms, and a 1000 ms
     * load waits 0; a load of exactly 760 ms also waits 0.
     */
    private void postRefreshDelayed() {
        long loadTime = loadEndTime - loadStartTime;
        //保证刷新动画，有最小值
        long delay = (loadTime > minLoadDelay) ? 0 : minLoadDelay - loadTime;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                updateListUi();
            }
        }, delay);
    }

    /**
     * Posted because callers run on io threads; the null check covers calls made before setupList.
     * The adapter is rebuilt from confList, the pull header is stopped, the wrapper is notified
     * and the empty header is updated.
     */
    private void updateListUi() {
        post(new Runnable() {
            @Override
            public void run() {
                if (confAdapter != null) {
                    confAdapter.clear();
                    confAdapter.addAll(confList);
                    recyclerView.refreshComplete(100);
                    notifyListChanged();
                    updateEmptyHeader();
                }
            }
        });
    }

    /**
     * Notifies the wrapper rather than confAdapter so that the header and refresh positions are
     * included in the rebind.
     */
    private void notifyListChanged() {
        lRecyclerAdapter.notifyDataSetChanged();
    }

}

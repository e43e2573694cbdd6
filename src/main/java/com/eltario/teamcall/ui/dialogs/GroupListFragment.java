/*
 * Shows the groups held in GroupCache as a swipeable list. A list header doubles as the empty
 * state, and two buttons open group creation. onCreateView builds the views and the adapter, then
 * loadGroups reloads the cache on an IO thread and posts refreshGroups, which copies the cache
 * list into the adapter and adds or removes the empty header; onStart refreshes the same way.
 * Deleting a row asks for confirmation and calls the group service. On success it bumps the stored
 * group version, drops the group from the cache and the nav table, and removes the row on the main
 * thread.
 */
package com.eltario.teamcall.ui.dialogs;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.github.jdsjlzx.view.SwipeMenuView;
import com.google.gson.JsonElement;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.db.GroupNavDb;
import com.eltario.teamcall.bussiness.db.meta.GroupEntity;
import com.eltario.teamcall.bussiness.group.service.GroupApi;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.activity.GroupCreateActivity;
import com.eltario.teamcall.ui.activity.GroupDetailsActivity;
import com.eltario.teamcall.ui.adapter.GroupContentAdapter;
import com.eltario.teamcall.ui.base.BaseFragment;
import com.eltario.teamcall.ui.cache.GroupCache;
import com.eltario.teamcall.ui.dialog.CustomAlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class GroupListFragment extends BaseFragment {
    private String firstParam;
    private String secondParam;
    private GroupContentAdapter groupAdapter;
    private LRecyclerView recyclerView;
    private LRecyclerViewAdapter recyclerViewAdapter;
    private View emptyView;

    /**
     * Holds the list object GroupCache.groups refers to when the fragment is created; the
     * adapter's initial data and every refreshGroups call read from it.
     */
    private List<GroupEntity> groups = GroupCache.groups;

    /**
     * Puts the two strings under "param1" and "param2" in the arguments bundle, where onCreate
     * reads them back into firstParam and secondParam.
     */
    public static GroupListFragment newInstance(String firstParam, String secondParam) {
        GroupListFragment fragment = new GroupListFragment();
        Bundle args = new Bundle();
        args.putString("param1", firstParam);
        args.putString("param2", secondParam);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refills the adapter from the cache each time the fragment starts; refreshGroups does
        // nothing until setupAdapter has created the adapter.
        refreshGroups();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any swipe menu left open, so it is not still showing when the fragment comes
        // back.
        dismissSwipeMenu();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            dismissSwipeMenu();
        }
    }

    /**
     * SwipeMenuView keeps the currently opened menu in a static cache; when one exists it is
     * animated shut, otherwise nothing happens.
     */
    private void dismissSwipeMenu() {
        SwipeMenuView swipeMenuView = SwipeMenuView.getViewCache();
        if (swipeMenuView != null) {
            swipeMenuView.smoothClose();
        }
    }

    private void loadGroups() {
        // The emitter never calls onNext, only onComplete, so handleResult is not reached;
        // completion and errors both lead to a posted refreshGroups.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                // Runs on an IO thread because of subscribeOn, and since no observeOn is applied,
                // onError and onComplete are invoked on that thread too, hence the posts below.
                GroupCache.reload();
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean value) {
                handleResult(value);
            }

            @Override
            public void onSubscribe(Disposable d) {
            }

            protected void handleResult(Boolean value) {
            }

            @Override
            public void onError(Throwable e) {
                // Posting moves the refresh to the main thread; a failed reload still redraws from
                // whatever the cache holds.
                post(new Runnable() {
                    @Override
                    public void run() {
                        refreshGroups();
                    }
                });
            }

            @Override
            public void onComplete() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        refreshGroups();
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.nav_fragment_2, container, false);

        // 创建群组button
        View btnCreateDiscuss = view.findViewById(R.id.activity_group_nav_bar_right);
        btnCreateDiscuss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(GroupCreateActivity.class);
            }
        });

        /*
         * List
         */
        recyclerView = (LRecyclerView) view.findViewById(R.id.group_content_recyclerview);

        // 设置群呼按钮
        emptyView = inflater.inflate(R.layout.conf_record_empty_layout, container, false);
        // The empty layout is inflated on its own and only becomes visible when updateEmptyView
        // adds it as the list's header.
        ImageView imageView = (ImageView) emptyView.findViewById(R.id.tab_nav_1_empty_tip_icon);
        imageView.setImageResource(R.mipmap.icon_empty_record_2);
        TextView emptyTv1 = (TextView) emptyView.findViewById(R.id.empty_tv1);
        emptyTv1.setText("群组为空");
        TextView multiCallBtn = (TextView) emptyView.findViewById(R.id.tab_nav_1_multi_call_btn);

        multiCallBtn.setText("创建群组，一键群呼");

        // The empty-state button opens the same creation screen as the nav bar button.
        multiCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建群组
                launchActivity(GroupCreateActivity.class);
            }
        });

        // setupAdapter must run before loadGroups, because the refresh it posts needs
        // groupAdapter, recyclerView and recyclerViewAdapter; without them refreshGroups returns
        // without drawing.
        setupAdapter();
        loadGroups();

        return view;
    }

    private void setupAdapter() {
        groupAdapter = new GroupContentAdapter(getActivity());
        groupAdapter.setDataList(groups);
        groupAdapter.setClickListener(new GroupContentAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position indexes the adapter's data list; a non-null group is passed, parcelled
                // under "group_meta", to the details screen.
                GroupEntity group = groupAdapter.getDataList().get(position);
                if (group != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("group_meta", group);
                    launchActivity(GroupDetailsActivity.class, bundle);
                }
            }
        });

        groupAdapter.setDeleteListener(new GroupContentAdapter.ItemDeleteListener() {
            @Override
            public void onDeleteClick(final int position) {
                // The row's group is captured now; its position is looked up again when the
                // delete succeeds, after the dialog and the network call.
                final GroupEntity group = groupAdapter.getDataList().get(position);
                if (group != null) {
                    // onNegative leaves the list unchanged; only onPositive starts the delete of
                    // the group captured above.
                    final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(
                            new CustomAlertDialog.Params("删除该群组？", "取消", "删除"));
                    dialogFragment.setActionListener(new CustomAlertDialogFragment.ActionListener() {
                        @Override
                        public void onNegative() {
                        }

                        @Override
                        public void onPositive() {
                            deleteGroup(group);
                        }
                    });
                    dialogFragment.show(getFragmentManager(), "delete-group-prompt");
                }
            }
        });

        // The wrapper owns the header slot used for the empty view and the footer that is removed
        // below.
        recyclerViewAdapter = new LRecyclerViewAdapter(groupAdapter);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setPullRefreshEnabled(false);

        // Sets the empty header for the initial data before the first refresh arrives.
        updateEmptyView();
        if (recyclerViewAdapter.getFooterView() != null) {
            recyclerViewAdapter.removeFooterView();
        }
    }

    /**
     * Shows a loading indicator that every branch dismisses: success, a service error, or a null
     * group, which gets a failure toast without calling the service.
     */
    private void deleteGroup(final GroupEntity group) {

        showLoading("删除中...");

        if (group != null) {
            GroupApi.deleteGroup(group.groupId, new ApiCallback<JsonElement>() {
                @Override
                public void onSuccess(JsonElement result) {

                    // Bumps the stored group version for the logged-in number before the local
                    // cache is changed.
                    incrementCounter();

                    dismissLoading();

                    // The map entry is removed first. The returned entity is the one taken out of
                    // the list and the one whose ownerTel and groupId key the nav-table delete;
                    // the row's own entity stands in when the cache no longer holds it.
                    GroupEntity removed = GroupCache.groupsById.remove(group.groupId);
                    if (removed == null) {
                        removed = group;
                    }
                    // Removes by equality from the shared list; an entity not found there leaves
                    // the list unchanged.
                    GroupCache.groups.remove(removed);

                    GroupNavDb.deleteGroupNav(removed.user, removed.groupId);

                    // The row removal is posted so the adapter and the list are changed on the
                    // main thread, where they are drawn.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A list rebuilt meanwhile may hold the group as another entity: it is
                            // drawn again from the cache, which no longer holds the group.
                            int position = groupAdapter.getDataList().indexOf(group);
                            if (position < 0) {
                                refreshGroups();
                                return;
                            }
                            // Example: with 5 rows and the group at position 2, the row is
                            // removed, leaving 4, and rows 2 and 3 are told they changed so their
                            // bound positions update; deleting position 4 leaves size 4, so no
                            // range update is sent.
                            groupAdapter.getDataList().remove(position);
                            groupAdapter.notifyItemRemoved(position);
                            if (position != groupAdapter.getDataList().size()) {
                                groupAdapter.notifyItemRangeChanged(position,
                                        (groupAdapter.getDataList().size() - position));
                            }

                            // Shows the empty header once the last group is gone.
                            updateEmptyView();
                        }
                    });
                }

                @Override
                public void onError(ApiResult result) {
                    // The service's message is shown and the list is left as it was.
                    showToast(result.getMessage());
                    dismissLoading();
                }
            });
        } else {
            showToast("请求失败");
            dismissLoading();
        }
    }

    /**
     * Reads the group version stored for the logged-in number and writes it back one higher, e.g.
     * 7 becomes 8.
     */
    private void incrementCounter() {
        String tel = UserPreferences.getLoginTel();
        long gpVersion = UserPreferences.getGpVersion(tel);
        gpVersion++;
        UserPreferences.setGpVersion(tel, gpVersion);
    }

    /**
     * The empty view lives in the wrapper's header slot. It is added only when the data list is
     * null or empty and no header exists, and removed when rows appear, so it is never added
     * twice.
     */
    private void updateEmptyView() {
        if (groupAdapter.getDataList() == null || groupAdapter.getDataList().isEmpty()) {
            if (recyclerViewAdapter.getHeaderView() == null) {
                recyclerViewAdapter.addHeaderView(emptyView);
            }
        } else {
            if (recyclerViewAdapter.getHeaderView() != null) {
                recyclerViewAdapter.removeHeaderView();
            }
        }
    }

    /**
     * Replaces the adapter's rows with the current contents of groups and notifies the wrapper,
     * which also accounts for the header; the empty header is then matched to the new data.
     */
    private void refreshGroups() {
        if (groupAdapter != null) {
            groupAdapter.clear();
            groupAdapter.addAll(groups);
            recyclerView.refreshComplete(100);

            recyclerViewAdapter.notifyDataSetChanged();

            updateEmptyView();
        }
    }
}

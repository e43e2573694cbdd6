/*
 * Shows a pull-to-refresh list of meeting friends of one kind, chosen by the "mftype" extra
 * (default 1), which sets both the title and the adapter mode. Each refresh calls loadFriends,
 * which asks UserApi.getFirstMF for that kind, sorts the phone numbers it gets back and preloads
 * their locations. It then turns each number into the cached contact or, if none is cached, a new
 * stranger entry. refreshList holds the UI update back so the loading stage lasts at least
 * minLoadingMillis. It then binds the list and shows or hides an empty-state header.
 */
package com.eltario.teamcall.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.phonelocation.PhoneLocationCache;
import com.eltario.teamcall.ui.adapter.MeetingFriendAdapter;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.cache.ContactCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// 会友列表界面
public class MeetingFriendActivity extends BasicActivity {
    /**
     * The same value picks the title in setupList, sets the adapter mode and is sent as the
     * favourite argument of getFirstMF.
     */
    private int friendType; // 1 财富会友，2 普通会友， 3 一度会友

    private LRecyclerView recyclerView;
    private LRecyclerViewAdapter recyclerAdapter;

    private MeetingFriendAdapter listAdapter;
    private View emptyView;

    /**
     * Refilled by a successful load and handed to the adapter in refreshList. onItemClick reads it
     * by the clicked position.
     */
    private List<ContactEntity> friends = new ArrayList<>();

    private TextView titleView;

    /**
     * Timestamps taken around each request. refreshList uses their difference to work out how long
     * to wait.
     */
    private long requestStart;
    private long requestEnd;

    /**
     * Minimum time, in milliseconds, between a request starting and the list being updated.
     */
    private final long minLoadingMillis = 760;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_friend);
        friendType = getIntent().getIntExtra("mftype", 1);

        initEmptyView();
        setupList();
    }

    private void initEmptyView() {
        RelativeLayout group = (RelativeLayout) findViewById(R.id.activity_meeting_friend_group);
        titleView = (TextView) findViewById(R.id.activity_meeting_friend_top_center);

        recyclerView = (LRecyclerView) findViewById(R.id.activity_meeting_friend_recycler_view);
        // The group is passed only for layout parameters; with false the view is not attached.
        // updateEmptyState adds it as a header when there is no data.
        emptyView = LayoutInflater.from(this).inflate(R.layout.activity_meeting_friend_empty, group, false);
    }

    // 初始化 会友 列表
    public void setupList() {

        switch (friendType) {
            case 1:
                titleView.setText("财富会友");
                break;
            case 2:
                titleView.setText("普通会友");
                break;
            case 3:
                titleView.setText("一度会友");
                break;
            default:
                break;
        }


        listAdapter = new MeetingFriendAdapter(this);
        listAdapter.setMode(friendType);
        listAdapter.setItemClickListener(new MeetingFriendAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The clicked position indexes friends directly, and the chosen contact goes to
                // the details screen as the "contact_extra" parcelable.
                ContactEntity friend = friends.get(position);

                Bundle bundle = new Bundle();
                bundle.putParcelable("contact_extra", friend);

                launchActivity(ContactDetailsActivity.class, bundle);
            }
        });
        recyclerAdapter = new LRecyclerViewAdapter(listAdapter);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setHeaderViewColor(
                R.color.pull_refresh_loading_anim_bg,
                R.color.txt_color_6E6E6E,
                R.color.pull_refresh_header_bg);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFriends();
            }
        });
        // This call starts the first load, going through the refresh listener above to
        // loadFriends.
        recyclerView.refresh();
    }

    // 加载会友 类型与 favourite 对应
    private void loadFriends() {
        requestStart = System.currentTimeMillis();
        final int favourite = friendType;
        UserApi.getFirstMF(favourite, new ApiCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject obj) {
                requestEnd = System.currentTimeMillis();

                JsonArray telnos = obj.getAsJsonArray("telnos").getAsJsonArray();

                int telnoCount = telnos.size();

                String[] tels = new String[telnoCount];
                for (int i = 0; i < telnoCount; i++)
                    tels[i] = telnos.get(i).getAsString();

                // Sorting is by string order, so "138…" comes before "139…" and "20" before "3".
                Arrays.sort(tels);

                // Loads the locations for every returned number before the list entries are built.
                PhoneLocationCache.load(getApplicationContext(), tels);

                int size = tels.length;

                // The list is cleared only on success. After an error the old entries stay and are
                // bound again.
                friends.clear();
                for (int i = 0; i < size; i++) {
                    // A number with no cached contact becomes a stranger entry that uses the
                    // number for both of its first two constructor arguments and takes the next
                    // avatar from ContactCache.
                    ContactEntity friend = ContactCache.findByTel(tels[i]);
                    if (friend == null) {
                        friend = new ContactEntity(tels[i], tels[i], ContactCache.nextAvatar());
                        friend.setStranger(true);
                    } else
                        friend.setStranger(false);
                    friends.add(friend);
                }

                refreshList();
            }

            @Override
            public void onError(ApiResult result) {
                requestEnd = System.currentTimeMillis();
                showToast(result.getMessage());
                refreshList();
            }
        });

    }

    private void refreshList() {
        // The wait is the shortfall below minLoadingMillis. For example, a 300 ms request is
        // posted after 460 ms, and a 900 ms request is posted at once.
        long diff = requestEnd - requestStart;

        postDelayed(new Runnable() {
            @Override
            public void run() {
                listAdapter.setDataList(friends);
                recyclerAdapter.notifyDataSetChanged();
                recyclerView.refreshComplete(100);
                updateEmptyState();
            }
        }, diff > minLoadingMillis ? 0 : minLoadingMillis - diff);
    }

    private void updateEmptyState() {
        // On empty data the header is added only if none is there yet, and the footer is removed.
        // Once entries arrive, the header is taken away again.
        if (listAdapter.getDataList() == null || listAdapter.getDataList().isEmpty()) {
            if (recyclerAdapter.getHeaderView() == null) {
                recyclerAdapter.addHeaderView(emptyView);
            }
            recyclerAdapter.removeFooterView();
        } else if (recyclerAdapter.getHeaderView() != null)
            recyclerAdapter.removeHeaderView();
    }

    // 返回事件
    public void onClickBack(View sender) {
        // Finishes the screen unless it is already finishing.
        if (!MeetingFriendActivity.this.isFinishing()) {
            MeetingFriendActivity.this.finish();
        }
    }

}

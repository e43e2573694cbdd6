/*
 * Lists the stored conference pre-alarms and lets the user open, create or delete them. The list
 * comes from PreAlarmCache: it is set once when the views are built and reloaded on every onStart
 * after expired entries are marked, so changes made in other screens show on return. Tapping an
 * entry's info or time opens ConfPreAlarmActivity with that entry and its cached contacts.
 * Deleting an entry removes it from the adapter list and from the cache, deletes its database row
 * on an io thread, updates the list and asks AlarmService to drop the alarm.
 */
package com.eltario.teamcall.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.eltario.android.utils.LogUtil;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.db.ConfPreAlarmDb;
import com.eltario.teamcall.bussiness.db.meta.ConfPreAlarmEntity;
import com.eltario.teamcall.ui.adapter.ConfPreAlarmOutlineAdapter;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.cache.PreAlarmCache;
import com.eltario.teamcall.ui.service.AlarmService;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class ConfPreAlarmOutlineActivity extends BasicActivity {

    private View expiredAlarmView;
    private View emptyView;

    private LRecyclerView recyclerView;

    private ConfPreAlarmOutlineAdapter adapter;

    private LRecyclerViewAdapter recyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_pre_outline);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 标记过期提醒
        PreAlarmCache.markExpired();
        // Clearing first keeps the entries already set in initViews from being listed twice; the
        // list is read after markExpired, so it is taken from the cache after the marking.
        adapter.clear();
        adapter.addAll(PreAlarmCache.getSorted(false));
        recyclerAdapter.notifyDataSetChanged();
        // The empty view is shown only when the list holds zero entries; onDelete repeats this
        // check after each removal.
        emptyView.setVisibility(adapter.getDataList().size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void initViews() {

        emptyView = findViewById(R.id.conf_pre_outline_empty);
        expiredAlarmView = findViewById(R.id.conf_pre_outline_expired_alarm);
        recyclerView = (LRecyclerView) findViewById(R.id.conf_pre_outline_recycler);
        recyclerView.setPullRefreshEnabled(false);

        adapter = new ConfPreAlarmOutlineAdapter(this);
        adapter.setDataList(PreAlarmCache.getSorted(false));
        adapter.setActionListener(new ConfPreAlarmOutlineAdapter.ActionListener() {
            @Override
            public void onInfoClick(int position) {
                Bundle bundle = new Bundle();
                bundle.putInt("isCreateAlarm", 0);
                ConfPreAlarmEntity entity = adapter.getDataList().get(position);
                bundle.putInt("alarmKey", entity.key);
                bundle.putParcelable("preAlarmEntity", entity);
                bundle.putParcelableArrayList("raw_data", new ArrayList<>(PreAlarmCache.getContacts(entity)));
                bundle.putString("which", ConfPreAlarmOutlineActivity.class.getSimpleName());
                launchActivity(ConfPreAlarmActivity.class, bundle);
            }

            @Override
            public void onTimeClick(int position) {
                Bundle bundle = new Bundle();
                bundle.putInt("isCreateAlarm", 0);
                ConfPreAlarmEntity entity = adapter.getDataList().get(position);
                bundle.putInt("alarmKey", entity.key);
                bundle.putParcelable("preAlarmEntity", entity);
                bundle.putParcelableArrayList("raw_data", new ArrayList<>(PreAlarmCache.getContacts(entity)));
                bundle.putString("which", ConfPreAlarmOutlineActivity.class.getSimpleName());
                launchActivity(ConfPreAlarmActivity.class, bundle);
            }
        });
        adapter.setDeleteListener(new ConfPreAlarmOutlineAdapter.DeleteListener() {
            @Override
            public void onDelete(int position) {
                // 先删缓存，再删本地DB，然后更新ui，最后删闹铃
                ConfPreAlarmEntity entity = adapter.getDataList().remove(position);
                removeAlarm(entity);
                deleteAlarmRecord(entity);
                adapter.notifyItemRemoved(position);
                // Items after the removed one shift down, so their range is refreshed; e.g.
                // deleting position 2 of 5 leaves 4 and refreshes positions 2 and 3, while
                // deleting position 4 leaves 4 and skips this.
                if (position != adapter.getDataList().size()) {// Notify
                    adapter.notifyItemRangeChanged(position, adapter.getDataList().size() - position);
                }
                emptyView.setVisibility(adapter.getDataList().size() == 0 ? View.VISIBLE : View.GONE);
                // 启动闹铃服务，删除alarm 并停止alarm
                Intent intent = new Intent();
                // The service receives the deleted entry's key, a zero time and isFromUser true.
                intent.putExtra("deleteId", entity.key);
                intent.putExtra("confPreTime", 0L);
                intent.putExtra("isFromUser", true);
                intent.setClass(ConfPreAlarmOutlineActivity.this, AlarmService.class);
                startService(intent);
            }
        });

        recyclerAdapter = new LRecyclerViewAdapter(adapter);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (recyclerAdapter.getFooterView() != null) {
            recyclerAdapter.removeFooterView();
        }
    }

    /**
     * Removes the entry from PreAlarmCache by key only; the database row and the scheduled alarm
     * are handled by the caller.
     */
    private void removeAlarm(ConfPreAlarmEntity entity) {
        PreAlarmCache.remove(entity.key);
    }

    private void deleteAlarmRecord(ConfPreAlarmEntity entity) {
        // The database delete for the entry's user and key runs on an io thread so it does not
        // block the UI; an error is only logged and the list is not restored.
        Observable.just(true).subscribeOn(Schedulers.io()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                ConfPreAlarmDb.deleteConfPreAlarm(entity.user, entity.key);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                LogUtil.error(throwable);
            }
        });
    }

    /**
     * Opens ConfPreAlarmActivity with isCreateAlarm 1 and no entry, the path for creating a new
     * pre-alarm.
     */
    public void onClickCreatePreConf(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("isCreateAlarm", 1);
        launchActivity(ConfPreAlarmActivity.class, bundle);
    }

    public void onClickExpiredAlarm(View view) {
        launchActivity(ConfExpiredAlarmOutlineActivity.class, new Bundle());
    }

    public void onClickBack(View view) {
        closeActivity();
    }
}

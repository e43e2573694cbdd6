/*
 * Lists conference pre-alarms from PreAlarmCache.getSorted(true) and lets the user open, delete or
 * clear them. Every onStart reloads the list from the cache, so changes made to the cache while
 * another screen was open show on return. A single delete removes the entry from the adapter list
 * and the cache at once, deletes its database row on an RxJava io thread and notifies
 * AlarmService. Clearing all runs the cache and database steps for each entry. An empty-state view
 * shows whenever the adapter list is empty.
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
import com.eltario.teamcall.ui.dialog.CustomAlertDialog;
import com.eltario.teamcall.ui.dialogs.CustomAlertDialogFragment;
import com.eltario.teamcall.ui.service.AlarmService;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class ConfExpiredAlarmOutlineActivity extends BasicActivity {
    private LRecyclerView recyclerView;
    /**
     * Wrapper around alarmAdapter; it is the adapter the recycler view actually holds.
     */
    private LRecyclerViewAdapter recyclerAdapter;
    private ConfPreAlarmOutlineAdapter alarmAdapter;
    /**
     * Visible only when the adapter list is empty; recomputed after every load, delete and clear.
     */
    private View emptyView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_expired_alarm_outline);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initViews already filled the list, but onStart replaces it, so the rows match the cache
        // each time the screen comes back into view.
        alarmAdapter.clear();
        alarmAdapter.addAll(PreAlarmCache.getSorted(true));
        recyclerAdapter.notifyDataSetChanged();
        emptyView.setVisibility(alarmAdapter.getDataList().size() == 0 ? View.VISIBLE : View.GONE);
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

        recyclerView = (LRecyclerView) findViewById(R.id.conf_pre_outline_recycler);
        // Pull-to-refresh is off; the only reload is the one in onStart.
        recyclerView.setPullRefreshEnabled(false);

        alarmAdapter = new ConfPreAlarmOutlineAdapter(this);
        alarmAdapter.setDataList(PreAlarmCache.getSorted(true));
        alarmAdapter.setActionListener(new ConfPreAlarmOutlineAdapter.ActionListener() {
            @Override
            public void onInfoClick(int position) {
                // Both click handlers build the same bundle: isCreateAlarm 0, the alarm key, the
                // entity, a fresh ArrayList of its cached contacts, and this class's simple name
                // under "which".
                Bundle bundle = new Bundle();
                bundle.putInt("isCreateAlarm", 0);
                ConfPreAlarmEntity alarm = alarmAdapter.getDataList().get(position);
                bundle.putInt("alarmKey", alarm.key);
                bundle.putParcelable("preAlarmEntity", alarm);
                bundle.putParcelableArrayList("raw_data", new ArrayList<>(PreAlarmCache.getContacts(alarm)));

                bundle.putString("which", ConfExpiredAlarmOutlineActivity.class.getSimpleName());

                launchActivity(ConfPreAlarmActivity.class, bundle);
            }

            @Override
            public void onTimeClick(int position) {
                Bundle bundle = new Bundle();
                bundle.putInt("isCreateAlarm", 0);
                ConfPreAlarmEntity alarm = alarmAdapter.getDataList().get(position);
                bundle.putInt("alarmKey", alarm.key);
                bundle.putParcelable("preAlarmEntity", alarm);
                bundle.putParcelableArrayList("raw_data", new ArrayList<>(PreAlarmCache.getContacts(alarm)));
                bundle.putString("which", ConfExpiredAlarmOutlineActivity.class.getSimpleName());

                launchActivity(ConfPreAlarmActivity.class, bundle);
            }
        });
        alarmAdapter.setDeleteListener(new ConfPreAlarmOutlineAdapter.DeleteListener() {
            @Override
            public void onDelete(int position) {
                // 删除缓存数据
                ConfPreAlarmEntity entity = alarmAdapter.getDataList().remove(position);
                // The entity comes from the list removal above, so the cache, the database and the
                // service all get the key of the row that left the screen. The database delete is
                // asynchronous and can finish after the screen updates.
                removeAlarm(entity);
                // 删除数据库记录
                deleteAlarmRecord(entity);

                // 刷新界面
                alarmAdapter.notifyItemRemoved(position);
                // Rows after the removed one are rebound so their positions stay current. Deleting
                // position 2 of 5 leaves 4 rows and rebinds positions 2 and 3; deleting the last
                // row skips this.
                if (position != alarmAdapter.getDataList().size()) {
                    alarmAdapter.notifyItemRangeChanged(position, alarmAdapter.getDataList().size() - position);
                }

                emptyView.setVisibility(alarmAdapter.getDataList().size() == 0 ? View.VISIBLE : View.GONE);
                // 通知服务
                Intent intent = new Intent(ConfExpiredAlarmOutlineActivity.this, AlarmService.class);
                // AlarmService receives the deleted key, a confPreTime of 0 and isFromUser set to
                // true.
                intent.putExtra("deleteId", entity.key);
                intent.putExtra("confPreTime", 0L);
                intent.putExtra("isFromUser", true);
                startService(intent);
            }
        });

        recyclerAdapter = new LRecyclerViewAdapter(alarmAdapter);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Any footer the wrapper set up is removed, so only the alarm rows show.
        if (recyclerAdapter.getFooterView() != null) {
            recyclerAdapter.removeFooterView();
        }
    }

    /**
     * 删除缓存数据
     */
    private void removeAlarm(ConfPreAlarmEntity alarm) {
        PreAlarmCache.remove(alarm.key);
    }

    /**
     * 删除数据库记录
     */
    private void deleteAlarmRecord(final ConfPreAlarmEntity alarm) {
        // Runs the delete once on the io scheduler; a failure is only logged, and the cache entry
        // has already been removed by then.
        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        onDeleteRecord(aBoolean);
                    }

                    public void onDeleteRecord(Boolean b) {
                        // 删除数据库对应记录
                        ConfPreAlarmDb.deleteConfPreAlarm(alarm.user, alarm.key);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onDeleteError(throwable);
                    }

                    public void onDeleteError(Throwable e) {
                        LogUtil.error(e);
                    }
                });
    }

    /**
     * 全部清空按钮点击
     */
    public void onClickClearBtn(View v) {
        // The second and third labels are cancel and confirm; cancelling does nothing.
        CustomAlertDialog.Params params = new CustomAlertDialog.Params("确认清空？", "取消", "确定");
        CustomAlertDialogFragment.newInstance(params).setActionListener(new CustomAlertDialogFragment.ActionListener() {
            @Override
            public void onNegative() {
            }

            // The clear runs from onPositive, the callback bound to the dialog's second button,
            // which here carries the confirm label.
            @Override
            public void onPositive() {
                // 全部清空
                int size = alarmAdapter.getDataList().size();

                // The size is read once and the list is cleared only after the loop, so each entry
                // is visited by index without shifting.
                for (int i = 0; i < size; i++) {
                    ConfPreAlarmEntity alarm = alarmAdapter.getDataList().get(i);
                    // 清空缓存数据
                    removeAlarm(alarm);
                    // 删除数据库记录
                    deleteAlarmRecord(alarm);
                }
                alarmAdapter.getDataList().clear();

                // One full refresh replaces per-row notifications, and the empty view then shows
                // because the list is now empty.
                alarmAdapter.notifyDataSetChanged();
                emptyView.setVisibility(alarmAdapter.getDataList().size() == 0 ? View.VISIBLE : View.GONE);
            }
        }).show(getFragmentManager(), "clean_expired_outline");
    }


    public void onClickBack(View v) {
        closeActivity();
    }
}

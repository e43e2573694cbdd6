/*
 * Binds conference call records into rows of a swipeable recycler list, one ConfEntity per row.
 * Each row shows a title, a participant count, a start time and an icon. The title is a stored
 * meta name looked up by conference id, or else is built from the record's numbers. The current
 * number is set from the login number at construction and can be replaced through setCurrentTel.
 * It decides which number is left out of a built title and whether the icon shows. Taps on the
 * info area, the time area and the swipe delete button reach two optional listeners as row
 * positions.
 */
package com.eltario.teamcall.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.jdsjlzx.recyclerview.ListBaseAdapter;
import com.github.jdsjlzx.recyclerview.SuperViewHolder;
import com.github.jdsjlzx.view.SwipeMenuView;
import com.eltario.android.utils.DateUtils;
import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.db.meta.ConfEntity;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.cache.ConfCache;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.cache.MetaCache;

import java.util.LinkedList;
import java.util.List;

/**
 * The item layout comes from getLayoutId, and onBindItemHolder fills each row from the list held
 * by the base class.
 */
public class ConfRecordAdapter extends ListBaseAdapter<ConfEntity> {

    public void setCurrentTel(String currentTel) {
        this.currentTel = currentTel;
    }

    /**
     * Compared with each record's numbers and its master number. It must be non-null, because
     * contentEquals and equals both depend on it.
     */
    private String currentTel;

    public ConfRecordAdapter(Context context) {
        super(context);
        this.currentTel = UserPreferences.getLoginTel();
    }

    @Override
    public int getLayoutId() {
        return R.layout.conf_dial_record_adapter_item1;
    }

    @Override
    public void onBindItemHolder(SuperViewHolder holder, final int position) {

        ((SwipeMenuView) (holder.itemView)).setIos(true);

        TextView namesView = holder.getView(R.id.conf_dial_record_adapter_item_names);
        TextView countView = holder.getView(R.id.conf_dial_record_adapter_item_count);
        TextView timeView = holder.getView(R.id.conf_dial_record_adapter_item_time);
        ImageView iconView = holder.getView(R.id.conf_dial_record_adapter_item_icon);
        RelativeLayout iconInfoFrame = holder.getView(R.id.conf_dial_record_adapter_item_icon_info);
        RelativeLayout iconTimeFrame = holder.getView(R.id.conf_dial_record_adapter_item_icon_time);

        Button btnDel = holder.getView(R.id.conf_record_btn_del);

        ConfEntity conf = getDataList().get(position);

        // A name stored for this conference id wins. Otherwise the title is assembled from the
        // comma-separated numbers.
        if (MetaCache.metaMap.containsKey(conf.confSid)) {
            namesView.setText(MetaCache.metaMap.get(conf.confSid).name);
        } else {
            List<String> nameList = new LinkedList<>();
            String[] tels = RegexUtils.split(conf.tels, ",");
            for (String tel : tels) {
                // Empty pieces, such as the one a doubled comma leaves, are skipped, and so is the
                // user's own number. For tels "a,,b,me" with current number "me", only "a" and "b"
                // are looked up. A number with no cached contact is shown as the raw number.
                if (!tel.isEmpty() && !tel.contentEquals(currentTel)) {
                    ContactEntity contact = ContactCache.findByTel(tel);
                    if (contact != null) {
                        nameList.add(contact.name);
                    } else {
                        nameList.add(tel);
                    }
                }
            }
            // Names are ordered by pinyin before joining, so the title does not depend on the
            // order of the stored numbers.
            List<String> sortNames = ConfCache.sortByPinyin(nameList);
            // The capacity is only a starting size; the builder grows if the names run longer.
            StringBuilder sb = new StringBuilder(tels.length * 12);
            for (String name : sortNames) {
                sb.append(name).append("、");
            }
            // Drops the trailing separator, so "A、B、" becomes "A、B".
            int lastSeparator = sb.lastIndexOf("、");
            if (lastSeparator >= 0) {
                sb.deleteCharAt(lastSeparator);
            }
            // If every number was skipped, no separator is found and the title is empty.
            namesView.setText(sb.toString().trim());
        }
        countView.setText(String.valueOf(conf.count) + "人通话");
        timeView.setText(DateUtils.formatTime(conf.startTime));
        // A conference the user started shows no icon. Every other one shows the incoming-call icon.
        if (currentTel.equals(conf.confMasterTel)) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.mipmap.icon_list_call_in);
        }
        // Each listener gets the position captured when this row was bound. A null listener makes
        // the tap do nothing.
        iconInfoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onDetailClick(position);
                }
            }
        });
        iconTimeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onCallClick(position);
                }
            }
        });
        // The delete button receives a new listener on every bind, which replaces the one left
        // from the row's previous binding.
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onDeleteClick(position);
                }
            }
        });
    }

    private OnRecordDeleteListener deleteListener;

    public void setDeleteListener(OnRecordDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public interface OnRecordDeleteListener {
        void onDeleteClick(int position);
    }

    private OnRecordActionListener actionListener;

    public interface OnRecordActionListener {
        void onDetailClick(int position);

        void onCallClick(int position);
    }

    public void setActionListener(OnRecordActionListener actionListener) {
        this.actionListener = actionListener;
    }
}

/*
 * Shows groups in a swipeable recycler list as "name (member count)" rows, read from the list kept
 * by the base class. A tap on the name text and a tap on the delete button are reported by row
 * position to two listeners that are set separately. Either listener may be null, and then that
 * tap does nothing.
 */
package com.eltario.teamcall.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.jdsjlzx.recyclerview.ListBaseAdapter;
import com.github.jdsjlzx.recyclerview.SuperViewHolder;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.db.meta.GroupEntity;

public class GroupContentAdapter extends ListBaseAdapter<GroupEntity> {

    public GroupContentAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.group_content_item_layout;
    }

    @Override
    public void onBindItemHolder(SuperViewHolder holder, final int position) {

        TextView contentView = holder.getView(R.id.group_nav_adapter_item_name);

        GroupEntity group = getDataList().get(position);
        // For a group named "Team" with 4 members, the row reads "Team (4)".
        contentView.setText(group.name + " (" + String.valueOf(group.memberCount) + ")");

        // The position passed on is the one captured when this row was bound.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });

        // The button is looked up on every bind and given a fresh listener, so a recycled row
        // reports its new position.
        Button btnDel = holder.getView(R.id.group_content_btn_del);
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onDeleteClick(position);
                }
            }
        });
    }

    private ItemDeleteListener deleteListener;

    public void setDeleteListener(ItemDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private ItemClickListener clickListener;

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ItemDeleteListener {
        void onDeleteClick(int position);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }
}

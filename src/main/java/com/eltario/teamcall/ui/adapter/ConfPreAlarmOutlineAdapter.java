/*
 * Binds each ConfPreAlarmEntity from the data list into a swipeable row with a call-state label,
 * the theme, and preTime split into clock time and month-day. It also builds a pinyin-sorted
 * participant list from the comma-separated numbers, naming each through the contact cache and
 * skipping the logged-in user's number. Info and time taps go to an ActionListener and the delete
 * button to a DeleteListener; both fields are read at click time, so they may be set after rows
 * are bound.
 */
package com.eltario.teamcall.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.jdsjlzx.recyclerview.ListBaseAdapter;
import com.github.jdsjlzx.recyclerview.SuperViewHolder;
import com.github.jdsjlzx.view.SwipeMenuView;
import com.eltario.android.utils.DateUtils;
import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.db.meta.ConfPreAlarmEntity;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.cache.ConfCache;
import com.eltario.teamcall.ui.cache.ContactCache;

import java.util.LinkedList;
import java.util.List;

/**
 * 约定提醒列表适配器
 * 
 *
 */
public class ConfPreAlarmOutlineAdapter extends ListBaseAdapter<ConfPreAlarmEntity> {
	
	private DeleteListener deleteListener;
	private ActionListener actionListener;
	/**
	 * Read once when the adapter is constructed, so the skipped number is the one logged in at
	 * that moment, not at bind time.
	 */
	private String currentUserAccount = UserPreferences.getLoginTel();
	
	public ConfPreAlarmOutlineAdapter(Context context) {
		super(context);
	}

	@Override
	public int getLayoutId() {
		return R.layout.conf_pre_alarm_outline_adp_item;
	}
	
    /**
     * The item layout's root must be a SwipeMenuView, since each bind casts itemView to it and a
     * different root throws ClassCastException.
     */
    @Override
    public void onBindItemHolder(SuperViewHolder holder, final int position) {
    	((SwipeMenuView)holder.itemView).setIos(true);
    	
    	TextView stateFlag = holder.getView(R.id.conf_dial_record_adapter_item_1_icon);
    	TextView tvConfName = holder.getView(R.id.conf_dial_record_adapter_item_names);
    	TextView tvConfCount = holder.getView(R.id.conf_dial_record_adapter_item_count);
    	TextView tvConfTime = holder.getView(R.id.conf_dial_record_adapter_item_time);
        RelativeLayout rlInfo = holder.getView(R.id.conf_dial_record_adapter_item_icon_info);
        RelativeLayout rlTime = holder.getView(R.id.conf_dial_record_adapter_item_icon_time);
        Button btnDel = holder.getView(R.id.conf_record_btn_del);

		ConfPreAlarmEntity entity = getDataList().get(position);
    	// Expired entries get a text label chosen by isCalling; unexpired ones show the called
    	// label only when calling, and otherwise only the text is emptied while the compound
    	// drawables are not touched in that branch.
    	if(entity.isExpired()) {
    		stateFlag.setCompoundDrawables(null, null, null, null);
    		stateFlag.setText(entity.isCalling() ? "已呼叫" : "未呼叫");
    	} else {
    		if (entity.isCalling()) {
        		stateFlag.setCompoundDrawables(null, null, null, null);
        		stateFlag.setText("已呼叫");
    		} else {
    			stateFlag.setText("");
    		}
    	}
    	
    	//参会人
    	String[] tels = RegexUtils.split(entity.tels, ",");
    	List<String> members = new LinkedList<String>();
    	for (String tel : tels) {
    		if(tel.contentEquals(this.currentUserAccount)) continue;
    		
    		ContactEntity contact = ContactCache.findByTel(tel);
    		if(contact != null) {
    			members.add(contact.name);
    		}else {
    			members.add(tel);
			}
    	}
    	members = ConfCache.sortByPinyin(members);//参会人排序
    	StringBuilder sb = new StringBuilder(tels.length * 12);
		for (String name : members) {
			sb.append(name).append("、");
		}
		// Each name gets a trailing separator, so removing the last one turns "Ann、Bob、" into
		// "Ann、Bob"; with no members lastIndexOf returns -1 and nothing is removed.
		int lastSeparator = sb.lastIndexOf("、");
		if (lastSeparator >= 0) {
			sb.deleteCharAt(lastSeparator);
		}
    	
    	tvConfName.setText(entity.theme);
    	tvConfCount.setText(DateUtils.format(entity.preTime, "HH:mm"));
    	tvConfTime.setText(DateUtils.format(entity.preTime, "MM月dd日"));
    	
    	//参会人
    	rlInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position was captured when this row was bound, so a click reports the index the
				// row had at that bind even if the list has changed since.
				if(actionListener != null) {
					actionListener.onInfoClick(position);
				}
			}
		});
    	
    	//时间
    	rlTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(actionListener != null) {
					actionListener.onTimeClick(position);
				}
			}
		});
    	
    	//删除
    	btnDel.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if(deleteListener != null) {
    				deleteListener.onDelete(position);
    			}
    		}
    	});
    }
    
	public interface DeleteListener {
		void onDelete(int position);
	}
	
	public void setDeleteListener(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}
	
	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public interface ActionListener {
		void onInfoClick(int position);
		void onTimeClick(int position);
	}
}

/*
 * Feeds a list view with one row per call-log record from a fixed array, each row showing the
 * record's start time, a display name and the record's description. getView reuses row views
 * through a tagged holder, then turns the record's number into a name: a fixed label when it
 * equals the user's own number, otherwise the name of a matching contact, and the raw number when
 * no contact matches. A suffix is added when the number equals the initiator number. The array,
 * the contact list and both numbers are set once in the constructor and read on every bind.
 */
package com.eltario.teamcall.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltario.android.utils.DateUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.db.meta.ConfLogEntity;

import java.util.List;

/**
 * CallDetailsAdapter2
 * 详情adapter
 */
public class CallDetailsAdapter2 extends BaseAdapter {

    /**
     * Backing array that getCount, getRecord and getView index directly, so a position outside
     * 0..length-1 throws.
     */
    private ConfLogEntity[] records;
    private Context context;
    private String initiatorNumber;
    private String myNumber;
    private List<ContactEntity> contacts;

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    public CallDetailsAdapter2(ConfLogEntity[] records, List<ContactEntity> contacts,Context context, String initiatorNumber ,String myNumber) {
        this.records = records;
        this.context = context;
        this.initiatorNumber = initiatorNumber;
        this.myNumber = myNumber;
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return records.length;
    }

    public ConfLogEntity getRecord(int position) {
        return records[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CallDetailsHolder holder = null;
        // A view without a tag is treated like no view at all and inflated again, so every reused
        // view is sure to carry a holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.call_details_list_adapter_item, parent, false);
            try {
                holder = CallDetailsHolder.createHolder(convertView);
            }catch (Exception ex){
                // If holder creation throws, the freshly inflated, untagged row is returned
                // unfilled, and the next bind that gets this view inflates again.
                return convertView;
            }
            convertView.setTag(holder);
        } else {
            holder = (CallDetailsHolder) convertView.getTag();
        }

        ConfLogEntity record = records[position];
        String displayName = record.tel;
        // contentEquals throws if record.tel is null, and myNumber must not be null either.
        if(record.tel.contentEquals(myNumber)){
            displayName = "我";
        }else{
            // The loop does not stop at the first hit: every contact is checked and the last one
            // whose number matches wins. For example, contacts A and then B that both have the
            // number 100 give B, and with no match the raw number stays.
            for(ContactEntity entity: contacts){
                displayName = record.tel.contentEquals(entity.tel) ? entity.name:displayName;
            }
        }

        // The start time is formatted as hours, minutes and seconds, giving text like "09:05:30
        // Alice". The suffix is appended only when this record's number equals the initiator
        // number.
        String infoText = DateUtils.format(record.startTime, "HH:mm:ss") +
                " " + displayName + (record.tel.contentEquals(initiatorNumber) ? "（发起人）" : "");

        holder.leftText.setText(infoText);
        holder.rightText.setText(record.confLogDesc);

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private static class CallDetailsHolder {
        TextView leftText;
        TextView rightText;
        ImageView icon;

        private static CallDetailsHolder createHolder(View convertView) {
            CallDetailsHolder holder = new CallDetailsHolder();
            holder.leftText = (TextView) convertView.
                    findViewById(R.id.call_details_list_adapter_item_txt_left);
            holder.rightText = (TextView) convertView.
                    findViewById(R.id.call_details_list_adapter_item_txt_right);
            holder.icon = (ImageView) convertView.
                    findViewById(R.id.call_details_list_adapter_item_icon);
            return holder;
        }
    }
}

/*
 * Lists the phone numbers of contacts. Each row shows the number with the keyword highlighted, its
 * location text, and call and SMS buttons. getView inflates a fresh row on every call, with no
 * reuse, and tags both buttons with the row position. The adapter itself handles their clicks: it
 * maps the clicked view's id to an action code and passes the position and the code to the
 * listener given at construction.
 */
package com.eltario.teamcall.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.phonelocation.PhoneLocation;
import com.eltario.teamcall.phonelocation.PhoneLocationCache;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ContactDetailAdapter
 * 联系人号码列表，支持拨号和短信操作
 */
public class ContactDetailAdapter extends BaseAdapter implements View.OnClickListener {

    private List<ContactEntity> contacts;
    private String keyword = "";

    private Context context;

    /**
     * Action codes passed as which: CALL and SMS for the two buttons, and RETURN for any other
     * view that reaches onClick.
     */
    public interface OnContactActionListener{
        static final int RETURN = 3;
        static final int CALL = 1;
        static final int SMS = 2;
        void onActionClick(int position, int which);
    }

    public OnContactActionListener listener;

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    public ContactDetailAdapter(
            List<ContactEntity> contacts, Context context,OnContactActionListener listener) {
        this.contacts = contacts;
        this.context = context;
        this.listener = listener;
    }

    public void setKeyword(String keyword) {
        // Null is stored as empty, which turns highlighting off, because highlightText calls
        // isEmpty on the keyword.
        this.keyword = keyword == null ? "" : keyword;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    public ContactEntity getContact(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is ignored, so every view in the row
        // is set from scratch.
        View layout = LayoutInflater.from(context).inflate(
                R.layout.contact_detail_list_item, parent, false);
        String number = contacts.get(position).tel;

        TextView tel=(TextView) layout.findViewById(R.id.contact_detail_list_item_tel);
        highlightText(tel, number, keyword);

        PhoneLocation location = PhoneLocationCache.getLocation(number);
        String telInfo;
        if (location == null) {
            telInfo = "未知归属地";
        } else {
            telInfo = location.getProvince() + location.getCity()
                    + " " + location.getCarrier();
        }

        ((TextView)layout.findViewById(R.id.contact_detail_list_item_tel_hr)).setText(telInfo);

        layout.findViewById(R.id.contact_detail_list_item_call).setOnClickListener(this);
        layout.findViewById(R.id.contact_detail_list_item_sms).setOnClickListener(this);
        // onClick reads this position tag back to learn which row's button was tapped.
        layout.findViewById(R.id.contact_detail_list_item_call).setTag(Integer.valueOf(position));
        layout.findViewById(R.id.contact_detail_list_item_sms).setTag(Integer.valueOf(position));
        return layout;
    }

    @Override
    public void onClick(View view) {
        // Expects the clicked view to carry an Integer tag, which getView sets only on the two
        // buttons.
        int position = ((Integer) view.getTag()).intValue();
        int which = OnContactActionListener.RETURN;
        int id = view.getId();
        if (id == R.id.contact_detail_list_item_call){
            which = OnContactActionListener.CALL;
        }
        else if (id == R.id.contact_detail_list_item_sms) {
            which = OnContactActionListener.SMS;
        }
        // The listener is called without a null check, so the constructor must receive a non-null
        // one.
        listener.onActionClick(position, which);
    }

    /**
     * Matches the whole keyword as literal text, and find resumes after each match, so the keyword
     * 13 in 1313 gets spans 0-2 and 2-4.
     */
    private static void highlightText(TextView text, String source, String keyword){
        if(source.isEmpty() || keyword.isEmpty()){
            text.setText(source);
            return;
        }

        SpannableString builder = new SpannableString(source);
        // the keyword is matched literally
        Pattern p = Pattern.compile(Pattern.quote(keyword));
        Matcher m = p.matcher(builder);
        while (m.find()) {
            int index = m.start();
            int last = m.end();
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#794CFF")),
                    index, last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.setText(builder);
    }
}

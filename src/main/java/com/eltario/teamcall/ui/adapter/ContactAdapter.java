/*
 * Renders an alphabetically grouped contact list. Each row shows an avatar, the name and number
 * with the search keyword highlighted, the number's location, and a letter header when the row
 * starts a new initial. getView derives the row's initial from the pinyin first letter of the
 * name, folding anything that is not a letter into #. It compares that initial with the previous
 * and next rows to decide whether to show the header and the bottom divider, so the list must
 * already be sorted by initial for the grouping to come out right. The keyword and the numbers to
 * flag are set from outside and read on the next bind, and taps on a row go to the select
 * listener.
 */
package com.eltario.teamcall.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltario.android.utils.PinyinUtils;
import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.phonelocation.PhoneLocation;
import com.eltario.teamcall.phonelocation.PhoneLocationCache;
import com.eltario.teamcall.ui.customview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ContactAdapter
 * 电话联系人列表adapter
 */
public class ContactAdapter extends BaseAdapter {

    private Context context;
    private List<ContactEntity> contacts;
    /**
     * Cached size that getCount refreshes and getView reads to find the last row, so it matches
     * the list only as of the most recent getCount call.
     */
    private int count = 0;
    /**
     * Empty by default, which turns highlighting off until setKeyword is called.
     */
    private String keyword = "";
    /**
     * While null, the tip icon is left as the layout or a recycled row set it. Once a set is
     * given, a row shows the icon only when its number is in the set.
     */
    private Set<String> highlightNumbers;

    private SelectContactAdapter.OnContactSelectListener itemClickListener;

    public void setOnItemClickListener(SelectContactAdapter.OnContactSelectListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public ContactAdapter(Context context, List<ContactEntity> contacts) {
        // Both arguments are required. Only the list reference is kept, so later changes to that
        // list appear once the adapter is notified.
        if (context == null || contacts == null) {
            throw new IllegalArgumentException("argument context"
                    + " or source must can not be null!");
        }
        this.context = context;
        this.contacts = contacts;
        this.count = contacts.size();
    }

    public void setHighlightNumbers(Set<String> numbers) {
        this.highlightNumbers = numbers;
    }

    /**
     * Colours the parts of source that match the keyword and sets the result on the view. With an
     * empty source or keyword it sets the plain text instead, which also clears spans left over
     * from a recycled row.
     */
    private static void highlightText(TextView text, String source, String keyword) {
        if(source.isEmpty() || keyword.isEmpty()){
            text.setText(source);
            return;
        }
        SpannableString builder = new SpannableString(source);
        // The keyword is used as a regex character class, so each character is highlighted
        // separately, not the whole word.
        Pattern p = Pattern.compile("[" + Pattern.quote(keyword) + "]");
        Matcher m = p.matcher(builder);
        while (m.find()){
            int index = m.start();
            int last = m.end();
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#794CFF")),
                    index, last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.setText(builder);
    }

    @Override
    public int getCount() {
        this.count = contacts.size();
        return count;
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactHolder holder = null;
        // 实例化布局文件/设置tag
        if (null == convertView || null == convertView.getTag()) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.contact_adapter_item, parent, false);
            try {
                holder = ContactHolder.createHolder(convertView);
            } catch (Exception e) {
                return convertView;
            }
            convertView.setTag(holder);
        } else {
            holder = (ContactHolder) convertView.getTag();
        }

        final ContactEntity entity = contacts.get(position);

        // Setting a listener, even an empty one, makes the header clickable, so taps on it are
        // consumed there instead of selecting a contact.
        holder.letterFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ignore
            }
        });
        // Listeners are rebuilt on every bind so the captured position and entity belong to the
        // row this recycled view now shows.
        holder.contentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener!=null) {
                    itemClickListener.onContactSelected(position, entity);
                }
            }
        });
        holder.contentFrame.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes long presses so they trigger nothing else.
                return true;
            }
        });
        // Falls back to the resource avatar with the text overlay when there is no photo URI, when
        // the stream decodes to null, or when opening the stream throws. Only a decoded bitmap
        // hides the overlay.
        if(entity.photoUri.isEmpty()){
            holder.avatar.setImageResource(entity.avatarResId);
            holder.avatarText.setVisibility(View.VISIBLE);
        }
        else{
            InputStream input = null;
            try{
                input = ContactsContract.Contacts.openContactPhotoInputStream(
                        this.context.getContentResolver(),
                        Uri.parse(entity.photoUri));
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if(bitmap!=null){
                    holder.avatar.setImageBitmap(bitmap);
                    holder.avatarText.setVisibility(View.INVISIBLE);
                }
                else{
                    holder.avatar.setImageResource(entity.avatarResId);
                    holder.avatarText.setVisibility(View.VISIBLE);
                }
            }catch(Exception ex){
                holder.avatar.setImageResource(entity.avatarResId);
                holder.avatarText.setVisibility(View.VISIBLE);
            }finally{
                // The stream is closed in finally whether or not decoding worked, and a failure to
                // close is dropped because the avatar is already set.
                if(input!=null){
                    try {
                        input.close();
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }
        }
        highlightText(holder.name, entity.name, this.keyword);
        // When there is no cached location, the number is followed by a fixed unknown-location
        // label. Otherwise the number is followed by province and city run together, then the
        // carrier, and the keyword is highlighted across the whole line.
        PhoneLocation location = PhoneLocationCache.getLocation(entity.tel);
        String telInfo;
        if(location == null){
            telInfo = entity.tel + " 未知归属地";
        }
        else{
            telInfo = entity.tel + " " + location.getProvince() + location.getCity()
                    + " " + location.getCarrier();
        }
        highlightText(holder.tel, telInfo, this.keyword);
        // The initial is the upper-cased first pinyin letter of the name, replaced by # when it is
        // not letters, so a name starting with a digit is grouped under #.
        String initial = PinyinUtils.getFirstLetter(entity.name).
                toUpperCase();
        if (!RegexUtils.isLetters(initial)) {
            initial = "#";
        }

        // Needs a non-empty name, because substring(0,1) throws on an empty string.
        holder.avatarText.setText(entity.name.substring(0,1));
        // Row 0 always opens a group. Any other row shows the header only when its initial differs
        // from the previous row's, so Bob after Amy shows B while Ben after Bob hides it.
        if (position == 0) {
            holder.letterFrame.setVisibility(View.VISIBLE);
            holder.letter.setText(initial);
        } else {
            String preLetter = PinyinUtils.getFirstLetter(contacts.
                    get(position - 1).name).toUpperCase();
            if (!RegexUtils.isLetters(preLetter)) {
                preLetter = "#";
            }
            // 如果正在创建的为新的list且首字母与前一个不同，则显示head view
            if (!initial.equals(preLetter)) {
                holder.letterFrame.setVisibility(View.VISIBLE);
                holder.letter.setText(initial);
            } else {
                holder.letterFrame.setVisibility(View.GONE);
            }
        }

        // The last row, judged by the cached count, and any row followed by a different initial
        // hide the bottom divider, so dividers appear only between rows of the same group.
        if(position+1 == count){
            holder.lastDividerLine.setVisibility(View.GONE);
        }
        else{
            String nextLetter = PinyinUtils.getFirstLetter(contacts.
                    get(position + 1).name).toUpperCase();
            if (!RegexUtils.isLetters(nextLetter)) {
                nextLetter = "#";
            }
            // 如果正在创建的位置的后一个item是新的list且首字母与此不同，则改变显示
            if (!initial.equals(nextLetter)) {
                holder.lastDividerLine.setVisibility(View.GONE);
            } else {
                holder.lastDividerLine.setVisibility(View.VISIBLE);
            }
        }
        if(highlightNumbers!=null){
            if(highlightNumbers.contains(entity.tel)){
                holder.tipIcon.setVisibility(View.VISIBLE);
            }
            else{
                holder.tipIcon.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row.
     */
    private static class ContactHolder {
        LinearLayout letterFrame;
        LinearLayout lastDividerLine;
        TextView letter;
        RelativeLayout contentFrame;
        CircleImageView avatar;
        TextView avatarText;
        TextView name;
        TextView tel;
        ImageView tipIcon;

        private static ContactHolder createHolder(View convertView) {
            ContactHolder holder = new ContactHolder();
            holder.letterFrame=(LinearLayout)  convertView.
                    findViewById(R.id.contact_adapter_item_letter_frame);
            holder.lastDividerLine=(LinearLayout)  convertView.
                    findViewById(R.id.contact_adapter_item_last_divider_line);
            holder.letter=(TextView)  convertView.
                    findViewById(R.id.contact_adapter_item_letter);
            holder.contentFrame=(RelativeLayout)  convertView.
                    findViewById(R.id.contact_adapter_item_content_frame);
            holder.avatar=( CircleImageView) convertView.
                    findViewById(R.id.contact_adapter_item_img);
            holder.avatarText=(TextView)  convertView.
                    findViewById(R.id.contact_adapter_item_img_text);
            holder.name=(TextView)  convertView.
                    findViewById(R.id.contact_adapter_item_name);
            holder.tel=(TextView) convertView.
                    findViewById(R.id.contact_adapter_item_tel);
            holder.tipIcon=(ImageView) convertView.
                    findViewById(R.id.contact_adapter_item_tip);
            return holder;
        }
    }
}

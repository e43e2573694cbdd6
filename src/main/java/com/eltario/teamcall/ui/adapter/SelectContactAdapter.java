/*
 * Drives a multi-select contact ListView whose rows are up to two fixed header rows followed by
 * the contacts. A header row reports a tap through the select listener with position 0 or 1 and a
 * null contact. A contact row reports its list position and its contact. Each contact row gets its
 * checkbox state from two maps keyed by number, and the name and number lines are tinted where
 * they contain the keyword. The avatar comes from the contact photo, the user's own stored picture
 * or a resource. A letter header and a divider appear according to the first pinyin letters of
 * neighbouring contacts. The contact list is held by reference and is re-read on every count.
 */
package com.eltario.teamcall.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltario.android.utils.PinyinUtils;
import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.phonelocation.PhoneLocation;
import com.eltario.teamcall.phonelocation.PhoneLocationCache;
import com.eltario.teamcall.ui.customview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectContactAdapter extends BaseAdapter {

    public interface OnContactSelectListener {

        void onContactSelected(int position, ContactEntity contact);
    }

    /**
     * Number of fixed rows placed before the contacts. getView handles 0, 1 or 2; with 2, the
     * group row sits at position 1.
     */
    private int headerCount = 0;
    /**
     * Refreshed by getCount and read in getView to find the last contact row. It counts contacts
     * alone, without the headers.
     */
    private int count = 0;

    /**
     * Contacts ticked for adding. A number found here is shown checked and its checkbox stays
     * enabled.
     */
    private Map<String, ContactEntity> checkedContacts;
    private List<ContactEntity> contacts;
    /**
     * Contacts already chosen. A number found here is shown checked with its checkbox disabled.
     */
    private Map<String, ContactEntity> selectedContacts;
    private Context context;
    private String keyword = "";
    private OnContactSelectListener selectListener;

    public void setSelectListener(OnContactSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public SelectContactAdapter(Context context, List<ContactEntity> source, Map<String, ContactEntity> selectedContacts,
            Map<String, ContactEntity> checkedContacts) {
        // The two maps are not checked here, but every contact row reads them, so they must be
        // non-null.
        if (context == null || source == null) {
            throw new IllegalArgumentException("argument context or source must can not be null!");
        }
        this.context = context;
        this.contacts = source;
        this.selectedContacts = selectedContacts;
        this.checkedContacts = checkedContacts;
        this.count = source.size();

        // Read once, so a later change of login number does not reach this adapter.
        ownNumber = UserPreferences.getLoginTel();
        ownAvatar = UserBootstrap.loadHeaderImage(context, ownNumber);
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    private static void highlightText(TextView textView, String textToHighlight, String searchString) {

        if (!textToHighlight.isEmpty() && !searchString.isEmpty()) {
            SpannableString spannableString = new SpannableString(textToHighlight);
            // Unlike the group list, the whole keyword is matched literally, so "ab" tints only
            // "ab" runs. The keyword must be non-null.
            Pattern p = Pattern.compile(Pattern.quote(searchString));
            Matcher m = p.matcher(spannableString);
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#794CFF")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spannableString);
        } else {
            textView.setText(textToHighlight);
        }
    }

    /**
     * Recomputed from the shared list on every call, so contacts added to that list are counted.
     */
    @Override
    public int getCount() {
        count = contacts.size();
        return count + headerCount;
    }

    @Override
    public Object getItem(int position) {
        // Header positions have no contact, so a placeholder object is returned. Callers must
        // check the position before casting.
        if (position < headerCount) {
            return new Object();
        }
        return contacts.get(position - headerCount);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Header rows are inflated anew on every call and get no tag. When one is later handed
        // back as convertView for a contact row, the tag check below inflates a fresh contact view
        // instead of reusing it.
        if (position == 0 && headerCount != 0) {
            convertView = LayoutInflater.from(context).inflate(R.layout.multi_select_contact_adapter_new, parent,
                    false);

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectListener != null) {
                        selectListener.onContactSelected(0, null);
                    }
                }
            });
        } else if (headerCount == 2 && position == 1) {
            convertView = LayoutInflater.from(context).inflate(R.layout.multi_select_contact_adapter_group, parent,
                    false);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectListener != null) {
                        selectListener.onContactSelected(1, null);
                    }
                }
            });
        } else {
            // With headerCount 2 and position 5, the contact index is 3.
            int index = position - headerCount;
            ContactHolder holder;
            if ((convertView == null) || (convertView.getTag() == null)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.multi_select_contact_adapter_item, parent,
                        false);
                try {
                    holder = ContactHolder.create(convertView);
                } catch (Exception e) {
                    return convertView;
                }
                convertView.setTag(holder);
            } else {
                holder = (ContactHolder) convertView.getTag();
            }
            final ContactEntity contact = contacts.get(index);

            // Registering a listener, even an empty one, makes the letter header clickable, so a
            // tap on it is taken by the header and does nothing.
            holder.letterFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                }
            });
            holder.contentFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectListener != null) {
                        selectListener.onContactSelected (position, contact);
                    }
                }
            });
            // Returning true marks the long press as handled, so no further long-click handling
            // runs for this row.
            holder.contentFrame.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // The flag is reset first because it lives on the contact entity and would otherwise
            // keep a value from an earlier bind.
            contact.checked = false;
            // 判断是否可用
            holder.checkBox.setEnabled(true);
            // A number found in both maps ends up checked and disabled, because disabling depends
            // on selectedContacts alone.
            if (this.selectedContacts.containsKey(contact.tel)) {
                contact.checked = true;
                holder.checkBox.setEnabled(false);
            }
            // 是否勾选需要添加的
            if (this.checkedContacts.containsKey(contact.tel)) {
                contact.checked = true;
            }
            holder.checkBox.setChecked(contact.checked);
            if (contact.checked) {
                holder.contentFrame.setBackgroundResource(R.drawable.adapter_item_checked);
            } else {
                holder.contentFrame.setBackgroundResource(R.drawable.btn_press_selector);
            }

            // The avatar text shows by default. It is hidden only when a real picture is drawn: a
            // decoded photo, or the user's own row with no photo URI.
            holder.avatarText.setVisibility(View.VISIBLE);
            holder.avatarText.setText (contact.shortName);
            if (contact.photoUri.isEmpty()) {
                // The user's own row with no photo URI uses the header image loaded at
                // construction, or a default icon when none was loaded.
                if (contact.tel.contentEquals(ownNumber)) {
                    holder.avatarText.setVisibility(View.GONE);
                    if (ownAvatar != null) {
                        holder.avatar.setImageBitmap(ownAvatar);
                    } else {
                        holder.avatar.setImageResource(R.mipmap.info_user_my_pho);
                    }
                } else {
                    holder.avatar.setImageResource(contact.avatarResId);
                }
            } else {
                InputStream inputStream = null;
                try {
                    // Uses this adapter's context for the resolver. A null bitmap or any failure
                    // falls back to the resource avatar and keeps the text visible.
                    inputStream = ContactsContract.Contacts
                            .openContactPhotoInputStream(this.context.getContentResolver(), Uri.parse(contact.photoUri));
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap != null) {
                        holder.avatarText.setVisibility(View.GONE);
                        holder.avatar.setImageBitmap(bitmap);
                    } else {
                        holder.avatar.setImageResource(contact.avatarResId);
                    }
                } catch (Exception e) {
                    holder.avatar.setImageResource(contact.avatarResId);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }
            // 支持高亮
            highlightText(holder.nameView, contact.name, this.keyword);
            //归属地
            PhoneLocation location = PhoneLocationCache.getLocation(contact.tel);
            String phoneContent;
            if (location == null){
                phoneContent = contact.tel + " " + "未知归属地";
            }else{
                phoneContent = contact.tel + " " + location.getProvince() + location.getCity() + " " + location.getCarrier();
            }
            // The number line is tinted too, so a keyword that matches digits, location text or
            // the carrier is highlighted there.
            highlightText(holder.telView, phoneContent, this.keyword);
            // A first character that is not a letter after upper-casing becomes "#", so names
            // starting with digits or symbols share one "#" group.
            String letter = PinyinUtils.getFirstLetter(contact.name).toUpperCase();
            if (!RegexUtils.isLetters(letter)) {
                letter = "#";
            }
            // Neighbours are compared by their normalised letters. If the previous name gives "A"
            // and this one "B", the "B" header shows, and a second "B" row hides it. Headers
            // appear once per letter only when contacts with the same letter sit next to each
            // other.
            if (index == 0) {
                holder.letterFrame.setVisibility(View.VISIBLE);
                holder.letter.setText(letter);
            } else {
                String preLetter = PinyinUtils.getFirstLetter(this.contacts.get(index - 1).name).toUpperCase();
                if (!letter.equals(RegexUtils.isLetters(preLetter) ? preLetter : "#")) {
                    holder.letterFrame.setVisibility(View.VISIBLE);
                    holder.letter.setText(letter);
                } else {
                    holder.letterFrame.setVisibility(View.GONE);
                }
            }
            // The divider under a row shows only when the next contact has the same letter. It is
            // hidden at the end of each letter group and on the last contact, which is found
            // through count as refreshed by getCount.
            if (index + 1 == this.count) {
                holder.lastDividerLine.setVisibility(View.GONE);
            } else {
                String nextLetter = PinyinUtils.getFirstLetter(this.contacts.get(index + 1).name)
                        .toUpperCase();
                if (!letter.equals(RegexUtils.isLetters(nextLetter) ? nextLetter : "#")) {
                    holder.lastDividerLine.setVisibility(View.GONE);
                } else {
                    holder.lastDividerLine.setVisibility(View.VISIBLE);
                }
            }
        }
        return convertView;
    }

    /**
     * Holds a contact row's views in the view tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class ContactHolder {
        CheckBox checkBox;
        LinearLayout letterFrame;
        LinearLayout lastDividerLine;
        TextView letter;
        RelativeLayout contentFrame;
        CircleImageView avatar;
        TextView avatarText;
        TextView nameView;
        TextView telView;

        private static ContactHolder create(View convertView) {
            ContactHolder holder = new ContactHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.select_contact_adapter_item_box);
            holder.letterFrame = (LinearLayout) convertView.findViewById(R.id.select_contact_adapter_item_letter_frame);
            holder.lastDividerLine = (LinearLayout) convertView
                    .findViewById(R.id.select_contact_adapter_item_last_divider_line);
            holder.letter = (TextView) convertView.findViewById(R.id.select_contact_adapter_item_letter);
            holder.contentFrame = (RelativeLayout) convertView.findViewById(R.id.select_contact_adapter_item_content_frame);
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.select_contact_adapter_item_img);
            holder.avatarText = (TextView) convertView.findViewById(R.id.select_contact_adapter_item_img_text);
            holder.nameView = (TextView) convertView.findViewById(R.id.select_contact_adapter_item_name);
            holder.telView = (TextView) convertView.findViewById(R.id.select_contact_adapter_item_tel);
            return holder;
        }
    }

    /**
     * The login number and its stored picture, both fixed at construction. ownAvatar may be null.
     */
    private final Bitmap ownAvatar;
    private final String ownNumber;
}

/*
 * Feeds a plain ListView with groups, each shown as "name (member count)" with the characters of a
 * search keyword tinted. The group list is held by reference, so the count and the rows follow
 * whatever the caller's list holds when the view next asks. setKeyword only stores the keyword,
 * and it is read when a row is drawn. Rows already on screen keep their old tint until they are
 * drawn again.
 */
package com.eltario.teamcall.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.db.meta.GroupEntity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupNavAdapter extends BaseAdapter {
    /**
     * Starts empty, which turns highlighting off. A null keyword would throw in highlightText,
     * where isEmpty is called on it.
     */
    private String keyword = "";

    public GroupNavAdapter(List<GroupEntity> groups, Context context) {
        this.groups = groups;
        this.context = context;
    }

    private List<GroupEntity> groups;
    private Context context;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Empty text or an empty keyword sets plain text, which also clears any tint left from a
     * recycled row.
     */
    private static void highlightText(TextView textView, String textToHighlight, String searchString) {

        if (!textToHighlight.isEmpty() && !searchString.isEmpty()) {
            SpannableString spannableString = new SpannableString(textToHighlight);
            // The keyword is wrapped in brackets, so each character in it is matched on its own,
            // not the whole word. For example, keyword "ab" tints every 'a' and every 'b' in "abba
            // (3)", including the digits if they appear in the keyword.
            Pattern p = Pattern.compile("[" + Pattern.quote(searchString) + "]");
            Matcher m = p.matcher(spannableString);
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                // A new span object is made for each match, because setting the same span instance
                // again would move it rather than add a second range.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#794CFF")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spannableString);
        } else {
            textView.setText(textToHighlight);
        }
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return getGroup(position);
    }

    public GroupEntity getGroup(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupNavHolder holder;
        // A recycled view that has no holder tag is inflated anew rather than reused.
        if ((convertView == null) || (convertView.getTag() == null)) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.group_nav_adapter_item, parent, false);
            try {
                holder = GroupNavHolder.create(convertView);
            } catch (Exception e) {
                // If the holder cannot be built, the freshly inflated view is returned untagged
                // and unfilled.
                return convertView;
            }
            convertView.setTag(holder);
        } else {
            holder = (GroupNavHolder) convertView.getTag();
        }
        GroupEntity group = groups.get(position);
        // 支持高亮
        String textToHighlight = group.name + " (" + String.valueOf(group.memberCount) + ")";
        highlightText(holder.nameView, textToHighlight, this.keyword);
        return convertView;
    }

    private static class GroupNavHolder {
        TextView nameView;

        private static GroupNavHolder create(View convertView) {
            GroupNavHolder holder = new GroupNavHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.group_nav_adapter_item_name);
            return holder;
        }
    }
}

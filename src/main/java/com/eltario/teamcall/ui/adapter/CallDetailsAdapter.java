/*
 * Feeds a grid of call participants, one tile per ContactEntity in list order. Each tile shows the
 * contact's photo when its photo URI decodes, otherwise its avatar resource with the short name
 * over it. The first tile's name is drawn in the accent colour, and the entry whose number matches
 * the user's own phone gets the user's header image instead.
 */
package com.eltario.teamcall.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.ui.customview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CallDetailsAdapter extends BaseAdapter {
    private List<ContactEntity> entities;
    private Context context;
    private String selfPhone;
    private String initiatorNumber;

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        return getEntity(position);
    }

    /**
     * Keeps the caller's list rather than a copy, so later changes to it appear once the adapter
     * is told the data changed.
     */
    public CallDetailsAdapter(List<ContactEntity> entities, Context context, String selfPhone, String initiatorNumber) {
        this.context = context;
        this.selfPhone = selfPhone;
        this.initiatorNumber = initiatorNumber;
        this.entities = entities;
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    public ContactEntity getEntity(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the slot, not the contact, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallDetailsViewHolder holder = null;
        // Recycled views carry their holder as a tag; a view without one is inflated afresh.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.call_details_grid_adapter_item, parent, false);
            try {
                holder = CallDetailsViewHolder.createHolder(convertView);
            } catch (Exception e) {
                // If building the holder throws, the untagged view is returned unfilled, and the
                // next call for that slot inflates again.
                return convertView;
            }
            convertView.setTag(holder);
        } else {
            holder = (CallDetailsViewHolder) convertView.getTag();
        }
        ContactEntity entity = entities.get(position);
        // Every branch sets the subtitle visibility because a recycled view may still carry the
        // previous tile's state: shown with an avatar, hidden over a real photo.
        if (entity.photoUri.isEmpty()) {
            holder.photoView.setImageResource(entity.avatarResId);
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            InputStream is = null;
            try {
                is = ContactsContract.Contacts.openContactPhotoInputStream(
                        context.getContentResolver(), Uri.parse(entity.photoUri));
                // A stream that fails to open or decode falls back to the avatar, the same as a
                // null bitmap.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                if (bitmap != null) {
                    holder.photoView.setImageBitmap(bitmap);
                    holder.subtitleView.setVisibility(View.INVISIBLE);
                } else {
                    holder.photoView.setImageResource(entity.avatarResId);
                    holder.subtitleView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                holder.photoView.setImageResource(entity.avatarResId);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } finally {
                // The stream is closed on every path; a close failure is ignored because the tile
                // is already drawn.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        // Reset to black first so a recycled former first tile does not keep the accent colour.
        holder.nameView.setTextColor(Color.BLACK);
        if(position == 0){
            holder.nameView.setTextColor(Color.parseColor("#794cff"));
        }
        holder.nameView.setText(entity.name);
        holder.subtitleView.setText(entity.shortName);
        // Applied last so the user's own image overrides whatever photo the earlier branches
        // chose; a missing header image falls back to the default user picture.
        if (entity.tel.contentEquals(selfPhone)) {
            holder.subtitleView.setVisibility(View.GONE);
            Bitmap bitmap = UserBootstrap.loadHeaderImage(context, selfPhone);
            if (bitmap != null) {
                holder.photoView.setImageBitmap(bitmap);
            } else {
                holder.photoView.setImageResource(R.mipmap.info_user_my_pho);
            }
        }
        return convertView;
    }

    private static class CallDetailsViewHolder {
        CircleImageView photoView;
        TextView subtitleView;
        TextView nameView;

        private static CallDetailsViewHolder createHolder(View view) {
            CallDetailsViewHolder holder = new CallDetailsViewHolder();
            holder.photoView = (CircleImageView) view.findViewById(R.id.call_details_grid_adapter_item_img);
            holder.subtitleView = (TextView) view.findViewById(R.id.call_details_grid_adapter_item_txt);
            holder.nameView = (TextView) view.findViewById(R.id.call_details_grid_adapter_item_name);
            return holder;
        }
    }


}

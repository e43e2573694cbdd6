/*
 * Lists contacts in a recycler list with an avatar, the name, the number with its phone location,
 * and a tip icon. The avatar is the contact's photo when its URI decodes to a bitmap. Otherwise it
 * is a resource drawable with short text drawn over it. The mode set by setMode is read only to
 * hide the tip. A tap on a row's content area is reported by position to an optional listener.
 */
package com.eltario.teamcall.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.jdsjlzx.recyclerview.ListBaseAdapter;
import com.github.jdsjlzx.recyclerview.SuperViewHolder;
import com.eltario.android.utils.AppContextUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.phonelocation.PhoneLocation;
import com.eltario.teamcall.phonelocation.PhoneLocationCache;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.customview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;

public class MeetingFriendAdapter extends ListBaseAdapter<ContactEntity> {
    /**
     * Defaults to 0. Only the value 3 changes anything during binding.
     */
    private int mode;

    private ItemClickListener itemClickListener;

    public MeetingFriendAdapter(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int getLayoutId() {
        return R.layout.meeting_friend_item;
    }

    @Override
    public void onBindItemHolder(SuperViewHolder holder, final int position) {

        RelativeLayout frame = holder.getView(R.id.meeting_friend_item_content_frame);
        CircleImageView imageView = holder.getView(R.id.meeting_friend_item_img);
        TextView avatarText = holder.getView(R.id.meeting_friend_item_img_text);
        TextView nameView = holder.getView(R.id.meeting_friend_item_name);
        TextView telView = holder.getView(R.id.meeting_friend_item_tel);
        ImageView tipView = holder.getView(R.id.meeting_friend_item_tip);

        ContactEntity contact = getDataList().get(position);

        // photoUri must be non-null. An empty URI skips the content resolver and uses the resource
        // avatar with the text overlay.
        if (contact.photoUri.isEmpty()) {
            imageView.setImageResource(contact.avatarResId);

            avatarText.setVisibility(View.VISIBLE);
        } else {
            InputStream inputStream = null;
            try {
                // The stream is opened through the application context's resolver, not through the
                // context passed to the constructor.
                inputStream = ContactsContract.Contacts.openContactPhotoInputStream(AppContextUtils.appContext.getContentResolver(), Uri.parse(contact.photoUri));
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // A null bitmap, as when the data cannot be decoded, falls back to the resource
                // avatar with the text shown.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    avatarText.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setImageResource(contact.avatarResId);
                    avatarText.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                avatarText.setVisibility(View.VISIBLE);
                imageView.setImageResource(contact.avatarResId);
            } finally {
                // The stream is closed whichever branch ran, and a failure to close it is ignored.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }
        }
        // 归属地
        PhoneLocation location = PhoneLocationCache.getLocation(contact.tel);
        // For province "P", city "C" and carrier "K", the line reads the number, then " PC K",
        // with province and city joined without a space. A number with no known location gets the
        // fixed fallback text instead.
        String phoneContent;
        if (location == null){
            phoneContent = contact.tel + " " + "未知归属地";
        }else{
            phoneContent = contact.tel + " " + location.getProvince() + location.getCity() + " " + location.getCarrier();
        }

        // The avatar text takes the first character for cached contacts, else the first two; a
        // shorter name is taken whole.
        if (ContactCache.containsContact (contact)) {
            avatarText.setText (contact.name.substring (0, Math.min (1, contact.name.length ())));
        } else {
            avatarText.setText (contact.name.substring (0, Math.min (2, contact.name.length ())));
        }
        telView.setText(phoneContent);
        nameView.setText(contact.name);
        // Other modes leave the tip's visibility as the layout or the recycled row had it.
        if (mode == 3) {
            tipView.setVisibility(View.GONE);
        }

        // The listener receives the position captured at bind time, and a null listener makes the
        // tap do nothing.
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }
}

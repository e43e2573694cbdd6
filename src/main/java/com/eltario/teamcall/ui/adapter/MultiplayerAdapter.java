/*
 * List-view counterpart of the participant grid. Each row shows a contact's photo or a resource
 * avatar with its short name, the name coloured by whether the contact is active, and a delete
 * icon. Rows are reused through a tagged holder. Position 0 shows the user's header image, loaded
 * by myNumber. The last two rows get grey names and no overlay, and neither they nor row 0 ever
 * show the delete icon. Later steps in getView override earlier ones, so their order decides what
 * a row finally shows.
 */
package com.eltario.teamcall.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.ui.customview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * MultiplayerAdapter
 * 电话联系人群集adapter
 */
public class MultiplayerAdapter extends BaseAdapter {

    private List<ContactEntity> contacts;
    private Context context;
    private String myNumber;
    /**
     * Public and read on each bind, so a change, direct or through setDeleteMode, appears only
     * after the list is refreshed.
     */
    public boolean deleteMode = false;

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    public MultiplayerAdapter(List<ContactEntity> contacts, Context context,String myNumber) {
        this.contacts = contacts;
        this.context = context;
        this.myNumber = myNumber;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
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
        MultiplayerHolder holder = null;
        // A view without a tag is inflated again, so every reused view carries a holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.multiplayer_adapter_item, parent, false);
            try{
                holder=MultiplayerHolder.createHolder(convertView);
            }catch(Exception e){
                // If holder creation throws, the row is returned as inflated, untagged and
                // unbound.
                return convertView;
            }
            convertView.setTag(holder);
        } else {
            holder = (MultiplayerHolder) convertView.getTag();
        }

        ContactEntity contact = contacts.get(position);

        InputStream input = null;
        // TextUtils.isEmpty treats a null photoUri the same as an empty one and takes the avatar
        // branch.
        if(TextUtils.isEmpty(contact.photoUri)){
            holder.photo.setImageResource(contact.avatarResId);
            holder.photoText.setVisibility(View.VISIBLE);
            holder.photoText.setText(contact.shortName);
        }
        else{
            try{
                input = ContactsContract.Contacts.openContactPhotoInputStream(
                        context.getContentResolver(), Uri.parse(contact.photoUri));
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if(bitmap!=null){
                    holder.photo.setImageBitmap(bitmap);
                    // A decoded photo hides the overlay with GONE, which also frees the overlay's
                    // layout space.
                    holder.photoText.setVisibility(View.GONE);
                }
                else{
                    holder.photo.setImageResource(contact.avatarResId);
                    holder.photoText.setVisibility(View.VISIBLE);
                    holder.photoText.setText(contact.shortName);
                }
            }catch(Exception ex){
                holder.photo.setImageResource(contact.avatarResId);
                holder.photoText.setVisibility(View.VISIBLE);
                holder.photoText.setText(contact.shortName);
            }finally{
                if(input!=null){
                    try {
                        input.close();
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }
        }

        holder.name.setText(contact.name);
        // Active contacts get white names and all others grey; the last-rows step below can
        // override this.
        if(contact.active){
            holder.name.setTextColor(Color.parseColor("#FFFFFF"));
        }
        else{
            holder.name.setTextColor(Color.parseColor("#ADADAD"));
        }

        // Runs after the active colouring, so the last two rows are always grey whatever their
        // active flag; with six rows, these are positions 4 and 5.
        if(position == this.getCount()-1 || position == this.getCount()-2){
            holder.photoText.setVisibility(View.GONE);
            holder.name.setTextColor(Color.parseColor("#ADADAD"));
        }

        if(deleteMode){
            // INVISIBLE, unlike GONE, keeps the icon's layout space whether or not the row can be
            // deleted.
            if(position == 0 || position == contacts.size()-1 || position == contacts.size()-2){
                holder.deleteIcon.setVisibility(View.INVISIBLE);
            }
            else{
                holder.deleteIcon.setVisibility(View.VISIBLE);
            }
        }
        else{
            holder.deleteIcon.setVisibility(View.INVISIBLE);
        }

        // Applied last, so row 0 always shows the user's image or the bundled default and never
        // shows the overlay.
        if(position==0){
            Bitmap bitmap = UserBootstrap.loadHeaderImage(context, myNumber);
            if(bitmap != null){
                holder.photo.setImageBitmap(bitmap);
                holder.photoText.setVisibility(View.GONE);
            }
            else {
                holder.photo.setImageResource(R.mipmap.info_user_my_pho);
                holder.photoText.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
    /**
     * Caches the row's child views so findViewById runs once per inflated row.
     */
    private static class MultiplayerHolder {
        CircleImageView photo;
        TextView photoText;
        TextView name;
        ImageView deleteIcon;

        private static MultiplayerHolder createHolder(View convertView) {
            MultiplayerHolder holder = new MultiplayerHolder();
            holder.photo=(CircleImageView) convertView.
                    findViewById(R.id.activity_multiplayer_adapter_photo);
            holder.photoText=(TextView)  convertView.
                    findViewById(R.id.activity_multiplayer_adapter_photo_txt);
            holder.name=(TextView)  convertView.
                    findViewById(R.id.activity_multiplayer_adapter_name);
            holder.deleteIcon=(ImageView)  convertView.
                    findViewById(R.id.conf_dial_adapter_delete_pho);
            return holder;
        }
    }
}

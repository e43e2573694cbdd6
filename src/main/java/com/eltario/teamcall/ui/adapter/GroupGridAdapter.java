/*
 * Binds a grid of call participants for a RecyclerView. Position 0 shows the user's own header
 * image, loaded by selfPhone. The last two positions have their text overlay hidden while
 * showTitle is on, and they never show a delete icon, nor does position 0. Other cells show the
 * contact photo from its URI, or a resource avatar with a short-name overlay. deleteMode and
 * showTitle are public flags read on each bind, so a change appears only after the adapter is
 * notified, and taps go to the item listener by position.
 */
package com.eltario.teamcall.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.ui.customview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * GroupGridAdapter
 * 添加多路电话adapter
 */
public class GroupGridAdapter extends RecyclerView.Adapter<GroupGridAdapter.GroupGridHolder> {

    private List<ContactEntity> contacts;
    private Context context;
    private String selfPhone;
    /**
     * Read in onBindViewHolder only. Setting it, directly or through setDeleteMode, does not
     * redraw the grid by itself.
     */
    public boolean deleteMode = false;
    public boolean showTitle = true;
    private OnItemClickListener itemListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
    public GroupGridAdapter(List<ContactEntity> contacts, Context context, String selfPhone) {
        this.contacts = contacts;
        this.context = context;
        this.selfPhone = selfPhone;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    @Override
    public GroupGridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Instantiate our ViewHolder
        View view = LayoutInflater.from(context).inflate(R.layout.group_grid_adapter_item, parent, false);
        return new GroupGridHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupGridHolder holder, final int position) {
        ContactEntity entity = contacts.get(position);
        // Photo fallback: the resource avatar with a visible overlay when there is no URI, when
        // decoding yields null, or when opening the stream throws. Only a decoded bitmap hides the
        // overlay, and the stream is always closed in finally.
        if(entity.photoUri.isEmpty()){
            holder.photo.setImageResource(entity.avatarResId);
            holder.text.setVisibility(View.VISIBLE);
        }
        else{
            InputStream input = null;
            try{
                input = ContactsContract.Contacts.openContactPhotoInputStream(
                        context.getContentResolver(),
                        Uri.parse(entity.photoUri));
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if(bitmap!=null){
                    holder.photo.setImageBitmap(bitmap);
                    holder.text.setVisibility(View.INVISIBLE);
                }
                else{
                    holder.photo.setImageResource(entity.avatarResId);
                    holder.text.setVisibility(View.VISIBLE);
                }
            }catch(Exception ex){
                holder.photo.setImageResource(entity.avatarResId);
                holder.text.setVisibility(View.VISIBLE);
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

        // With exactly two items, only position 1 loses its overlay. With any other count, the
        // last two do, so five items hide positions 3 and 4.
        if (getItemCount() == 2) {
            if (position == 1 && showTitle) {
                holder.text.setVisibility(View.INVISIBLE);
            }
        } else {
            if ((position == contacts.size() - 1 || position == contacts.size() - 2) && showTitle) {
                holder.text.setVisibility(View.INVISIBLE);
            }
        }

        holder.name.setText(entity.name);
        // The overlay text is set only for a non-empty name. Otherwise a recycled holder keeps
        // whatever text it showed before.
        if (!entity.name.isEmpty()) {
            holder.text.setText(entity.shortName);
        }
        if (deleteMode) {
            // Position 0 and the last two never get a delete icon, so with five items only
            // positions 1 to 3 can show one.
            if (position == 0 || position == contacts.size() - 1 || position == contacts.size() - 2) {
                holder.deleteIcon.setVisibility(View.GONE);
            } else {
                holder.deleteIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
        }

        // Runs after the other steps, so the user's image and the hidden overlay override whatever
        // the contact branch set. When no image is stored, a bundled default is used.
        if (position == 0) {
            holder.text.setVisibility(View.GONE);
            Bitmap bitmap =  UserBootstrap.loadHeaderImage(this.context, this.selfPhone);
            if (bitmap != null) {
                holder.photo.setImageBitmap(bitmap);
            } else {
                holder.photo.setImageResource(R.mipmap.info_user_my_pho);
            }
        }

        // A new listener on every bind captures this bind's position and passes it to the item
        // listener, if one is set.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemListener != null){
                    itemListener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public void setItemListener(OnItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Looks up the cell's child views once when the holder is created, so binding only sets their
     * content.
     */
    static class GroupGridHolder extends RecyclerView.ViewHolder{
        CircleImageView photo;
        TextView text;
        TextView name;
        ImageView deleteIcon;
        RelativeLayout container;

        public GroupGridHolder(View v) {
            super(v);
            photo=(CircleImageView)  v.findViewById
                    (R.id.group_grid_adapter_item_img);
            text=(TextView)  v.findViewById
                    (R.id.group_grid_adapter_item_txt);
            name=(TextView)  v.findViewById
                    (R.id.agroup_grid_adapter_item_name);
            deleteIcon=(ImageView)  v.findViewById
                    (R.id.group_grid_adapter_item_delete_icon);
            container=(RelativeLayout)  v.findViewById
                    (R.id.group_grid_adapter_item);
        }
    }
}

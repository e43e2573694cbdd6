/*
 * Feeds the conference grid from a list of ConfMemberWrapper entries, each pairing a ContactEntity
 * with a call status, an audio state and a one-shot speaking flag. getView draws position 0 from
 * the contact's avatar and position 1 as the host using the user's own header image; every later
 * tile is drawn from its call status and, for statuses 3 and 4, from its audio state. The speaking
 * flag is cleared as it is drawn, so each set triggers one pulse animation. The wrapper is
 * Parcelable, compares equal by contact alone, and SORT_ORDER orders wrappers by the contact's
 * sortKey.
 */
package com.eltario.teamcall.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.customview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ConfKernelAdapter extends BaseAdapter {
    /**
     * Sized from the stored member limit for the login number, but the constructor replaces it
     * with the caller's list.
     */
    private List<ConfMemberWrapper> members = new ArrayList<>(UserPreferences.getConfMaxMembers(UserPreferences.getLoginTel()));
    private Context context;
    private String selfPhone;

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     */
    @Override
    public Object getItem(int position) {
        return getMember(position);
    }

    /**
     * Holds the caller's list itself, so status changes written into the wrappers show on the next
     * redraw.
     */
    public ConfKernelAdapter(Context context, List<ConfMemberWrapper> members, String selfPhone) {
        this.context = context;
        this.members = members;
        this.selfPhone = selfPhone;

    }

    @Override
    public int getCount() {
        return members.size();
    }

    public ConfMemberWrapper getMember(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConfViewHolder holder = null;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.conf_dial_adapter_item, parent, false);
            try {
                holder = ConfViewHolder.createHolder(convertView);
            } catch (Exception e) {
                return convertView;
            }
            convertView.setTag(holder);
        } else {
            holder = (ConfViewHolder) convertView.getTag();
        }
        ConfMemberWrapper wrapper = members.get(position);
        ContactEntity contact = wrapper.contact;
        holder.nameText.setText(contact.name);
        // Resets every optional part first because a recycled view may still show the overlay,
        // icon, ringing animation or border of another member.
        holder.photoTxtView.setVisibility(View.GONE);
        holder.stateView.setVisibility(View.GONE);
        holder.animView.setVisibility(View.GONE);
        holder.photoView.setBorderWidth(0);

        // Position 0 draws only the contact's avatar, whatever its call status.
        if (position == 0) {
            holder.nameText.setTextColor(grayColor());
            holder.photoView.setImageResource(contact.avatarResId);
        } else if (position == 1) {
            holder.nameText.setTextColor(grayColor());
            holder.stateView.setVisibility(View.VISIBLE);
            holder.stateView.setImageResource(R.mipmap.icon_tcall_host);
            holder.photoView.setBorderWidth(1);
            holder.photoView.setBorderColor(Color.parseColor("#794cff"));
            Bitmap bitmap = UserBootstrap.loadHeaderImage(context, selfPhone);
            if (bitmap != null) {
                holder.photoView.setImageBitmap(bitmap);
            } else {
                holder.photoView.setImageResource(R.mipmap.info_user_my_pho);
            }
        } else {
            // Status values not listed below change nothing beyond the resets above.
            switch (wrapper.callStatus) {
                case 3:
                case 4:
                    holder.nameText.setTextColor(grayColor());
                    holder.photoView.setBorderWidth(1);
                    holder.photoView.setBorderColor(Color.parseColor("#794cff"));
                    // A photo URI that is empty, fails to open or does not decode gives the avatar
                    // with the short name overlaid at 28sp.
                    if (contact.photoUri.isEmpty()) {
                        holder.photoView.setImageResource(contact.avatarResId);
                        holder.photoTxtView.setVisibility(View.VISIBLE);
                        holder.photoTxtView.setText(contact.shortName);
                        holder.photoTxtView.setTextSize(28.0F);
                    } else {
                        InputStream is = null;
                        try {
                            is = ContactsContract.Contacts.openContactPhotoInputStream(
                                    context.getContentResolver(), Uri.parse(contact.photoUri));
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            if (bitmap != null) {
                                holder.photoView.setImageBitmap(bitmap);
                            } else {
                                holder.photoView.setImageResource(contact.avatarResId);
                                holder.photoTxtView.setVisibility(View.VISIBLE);
                                holder.photoTxtView.setText(contact.shortName);
                                holder.photoTxtView.setTextSize(28.0F);
                            }
                        } catch (Exception e) {
                            holder.photoView.setImageResource(contact.avatarResId);
                            holder.photoTxtView.setVisibility(View.VISIBLE);
                            holder.photoTxtView.setText(contact.shortName);
                            holder.photoTxtView.setTextSize(28.0F);
                        } finally {
                            // The stream is closed on every path; a failing close is ignored.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException ex) {
                                }
                            }
                        }
                    }
                    // Only states 3 and 2 can show the state icon; any other value leaves it
                    // hidden from the reset.
                    switch (wrapper.audioState) {
                        case 3:
                            holder.stateView.setVisibility(View.VISIBLE);
                            holder.stateView.clearAnimation();
                            holder.stateView.setImageResource(R.mipmap.icon_tcall_silent);
                            break;
                        case 2:
                            // The flag is cleared before animating, so a redraw without a fresh
                            // setSpeaking(true) hides the icon instead of replaying the pulse.
                            if (wrapper.speaking) {
                                wrapper.setSpeaking(false);
                                holder.stateView.setVisibility(View.VISIBLE);
                                holder.stateView.setImageResource(R.mipmap.icon_tcall_sound_s_1);
                                holder.stateView.clearAnimation();
                                // Shrinks to 40 percent around the icon's centre and back: 600 ms
                                // per pass, 5 repeats give 6 passes in reverse mode, about 3.6
                                // seconds, ending at full size.
                                ScaleAnimation scaleAnimation = new ScaleAnimation(1F, 0.4F, 1F, 0.4F,
                                        Animation.RELATIVE_TO_SELF, 0.5F,
                                        Animation.RELATIVE_TO_SELF, 0.5F);
                                scaleAnimation.setDuration(600L);
                                scaleAnimation.setRepeatCount(5);
                                scaleAnimation.setStartOffset(0L);
                                scaleAnimation.setRepeatMode(Animation.REVERSE);
                                scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                                holder.stateView.startAnimation(scaleAnimation);
                            } else {
                                // Clearing first stops a pulse still running on a recycled view.
                                holder.stateView.clearAnimation();
                                holder.stateView.setVisibility(View.GONE);
                            }

                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    holder.nameText.setTextColor(whiteColor());
                    holder.photoView.setImageResource(R.mipmap.icon_connect_tcall_pho_off);
                    // The ringing frames run from animView's background, which the layout must
                    // supply as an AnimationDrawable or the cast fails.
                    holder.animView.setVisibility(View.VISIBLE);
                    ((AnimationDrawable) holder.animView.getBackground()).start();
                    break;
                // Statuses 11 and 1 overlay a small 12sp label, 等待呼入 (waiting for incoming) or 已挂断
                // (hung up), over a plain placeholder image.
                case 11:
                    holder.nameText.setTextColor(whiteColor());
                    holder.photoTxtView.setVisibility(View.VISIBLE);
                    holder.photoTxtView.setText("等待呼入");
                    holder.photoTxtView.setTextSize(12.0F);
                    holder.photoView.setImageResource(R.drawable.img_999999);
                    break;
                case 1:
                    holder.nameText.setTextColor(whiteColor());
                    holder.photoTxtView.setVisibility(View.VISIBLE);
                    holder.photoTxtView.setText("已挂断");
                    holder.photoTxtView.setTextSize(12.0F);
                    holder.photoView.setImageResource(R.drawable.img_999999);
                    break;
                case 0:
                    holder.nameText.setTextColor(whiteColor());
                    holder.photoView.setImageResource(R.mipmap.icon_connect_tcall_pho_off);
                    break;
                default:
                    break;
            }
        }
        return convertView;
    }

    private static final class ConfViewHolder {
        TextView nameText;
        CircleImageView photoView;
        TextView statusText;
        TextView photoTxtView;
        ImageView stateView;
        ImageView animView;

        private static ConfViewHolder createHolder(View view) {
            ConfViewHolder holder = new ConfViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.conf_dial_adapter_name);
            holder.photoView = (CircleImageView) view.findViewById(R.id.conf_dial_adapter_photo);
            holder.photoTxtView = (TextView) view.findViewById(R.id.conf_dial_adapter_photo_txt);
            holder.stateView = (ImageView) view.findViewById(R.id.conf_dial_adapter_state_pho);
            holder.statusText = (TextView) view.findViewById(R.id.conf_dial_adapter_status);
            holder.animView = (ImageView) view.findViewById(R.id.conf_dial_adapter_photo_anim);
            return holder;
        }
    }

    /**
     * Per-member call state; fields are volatile, so a write from another thread is visible to the
     * next getView, though read-then-write steps such as clearing speaking are not atomic.
     */
    public static final class ConfMemberWrapper implements Parcelable {

        public volatile int audioState = 0;

        public volatile int callStatus = 0;

        public volatile ContactEntity contact;

        private volatile boolean speaking = false;

        /**
         * Equality and hash use only the contact, so two wrappers for the same contact with
         * different states count as equal and a list lookup finds a member by contact; both need a
         * non-null contact.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof ConfMemberWrapper)) {
                return false;
            } else {
                ConfMemberWrapper that = (ConfMemberWrapper) obj;
                return contact.equals(that.contact);
            }

        }

        @Override
        public int hashCode() {
            return contact.hashCode();
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side without
         * the other misaligns every later value.
         */
        protected ConfMemberWrapper(final Parcel in) {
            audioState = in.readInt();
            callStatus = in.readInt();
            contact = in.readParcelable(ContactEntity.class.getClassLoader());
            speaking = in.readByte() != 0;
        }

        /**
         * Reachable only through create; speaking starts false.
         */
        private ConfMemberWrapper(final ContactEntity entity,
                                  final int audioState,
                                  final int callStatus) {
            this.contact = entity;
            this.audioState = audioState;
            this.callStatus = callStatus;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(audioState);
            dest.writeInt(callStatus);
            dest.writeParcelable(contact, flags);
            // speaking travels as one byte, 1 or 0.
            dest.writeByte((byte) (speaking ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Set to true to request a single pulse on the next draw; getView sets it back to false.
         */
        public void setSpeaking(boolean speaking) {
            this.speaking = speaking;
        }

        public int getAudioState() {
            return audioState;
        }

        public void setAudioState(int audioState) {
            this.audioState = audioState;
        }

        public int getCallStatus() {
            return callStatus;
        }

        public void setCallStatus(int callStatus) {
            this.callStatus = callStatus;
        }

        public ContactEntity getContact() {
            return contact;
        }

        /**
         * Required by Parcelable to rebuild wrappers and arrays from a Parcel.
         */
        public static final Creator<ConfMemberWrapper> CREATOR = new Creator<ConfMemberWrapper>() {
            @Override
            public ConfMemberWrapper createFromParcel(final Parcel in) {
                return new ConfMemberWrapper(in);
            }

            @Override
            public ConfMemberWrapper[] newArray(final int size) {
                return new ConfMemberWrapper[size];
            }
        };


        public static ConfMemberWrapper create(final ContactEntity entity,
                                               final int audioState,
                                               final int callStatus) {

            return new ConfMemberWrapper(entity, audioState, callStatus);
        }

        public static final Comparator<ConfMemberWrapper> SORT_ORDER = new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByOrder((ConfMemberWrapper) lhs, (ConfMemberWrapper) rhs);
            }

            public int compareByOrder(final ConfMemberWrapper left, final ConfMemberWrapper right) {
                // Ascending by sortKey: keys 3 and 7 give -4, so the left member sorts first; the
                // difference is narrowed to int.
                return (int) (left.contact.sortKey - right.contact.sortKey);
            }
        };


    }

    /**
     * Colours are parsed on each call; white is used for statuses 0, 1, 2 and 11, grey for
     * positions 0 and 1 and statuses 3 and 4.
     */
    private int whiteColor() {
        return Color.parseColor("#FFFFFF");
    }

    private int grayColor() {
        return Color.parseColor("#ADADAD");
    }
}

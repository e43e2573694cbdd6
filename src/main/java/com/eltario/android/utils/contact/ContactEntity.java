/*
 * Holds one phone number of one address-book entry, together with display and selection flags, and
 * can be passed between components as a Parcelable. The name/tel constructors turn null into an
 * empty string and derive shortName and avatarKey. ContactReader and ContactWriter later overwrite
 * id and avatarKey with the contact id. writeToParcel and the Parcel constructor must keep the
 * same field order, and equality depends only on id and tel.
 */
package com.eltario.android.utils.contact;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 联系人：手机通讯录中的一个号码（同一联系人有几个号码就有几条）
 */
public class ContactEntity implements Parcelable {
    /** 通讯录中的联系人id */
    public long id;
    public String name = "";
    /** 号码 */
    public String tel = "";
    /** 头像上显示的简称 */
    public String shortName = "";
    /** 默认头像资源 */
    public int avatarResId;
    /** 通讯录头像uri，无头像时为空串 */
    public String photoUri = "";
    /** 排序键：取联系人的更新时间 */
    public long sortKey;
    /** 陌生号码取默认头像所用的键 */
    public long avatarKey;
    public boolean stranger;
    public boolean user;
    public boolean checked;
    /**
     * Starts as true, unlike the other flags, so a new entity can be selected until it is told
     * otherwise.
     */
    public boolean selectable = true;
    public boolean active;

    public ContactEntity() {
    }

    public ContactEntity(String name, String tel) {
        this.name = name == null ? "" : name;
        this.tel = tel == null ? "" : tel;
        this.shortName = shortNameOf(this.name);
        // Falls back to the number's String hash, widened to long, so two entries with the same
        // number share an avatar key until a contact id replaces it.
        this.avatarKey = this.tel.hashCode();
    }

    public ContactEntity(String name, int avatarResId) {
        // Delegates with an empty tel, so shortName and avatarKey are still derived before the
        // resource id is set.
        this(name, "");
        this.avatarResId = avatarResId;
    }

    public ContactEntity(String name, String tel, int avatarResId) {
        this(name, tel);
        this.avatarResId = avatarResId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a new field has to be
     * added to both in step. Each boolean travels as one byte, and any non-zero byte means true.
     */
    protected ContactEntity(Parcel in) {
        id = in.readLong();
        name = in.readString();
        tel = in.readString();
        shortName = in.readString();
        avatarResId = in.readInt();
        photoUri = in.readString();
        sortKey = in.readLong();
        avatarKey = in.readLong();
        stranger = in.readByte() != 0;
        user = in.readByte() != 0;
        checked = in.readByte() != 0;
        selectable = in.readByte() != 0;
        active = in.readByte() != 0;
    }

    static String shortNameOf(String name) {
        // Takes the first UTF-16 char of the name, e.g. 张三 gives 张. Null or empty names give an
        // empty string.
        return name == null || name.isEmpty() ? "" : name.substring(0, 1);
    }

    public void setAvatar(int avatarResId) {
        this.avatarResId = avatarResId;
    }

    public void setStranger(boolean stranger) {
        this.stranger = stranger;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The update time is stored as the sort key, and there is no separate update-time field.
     */
    public void setUpdateTime(long time) {
        this.sortKey = time;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(tel);
        dest.writeString(shortName);
        dest.writeInt(avatarResId);
        dest.writeString(photoUri);
        dest.writeLong(sortKey);
        dest.writeLong(avatarKey);
        dest.writeByte((byte) (stranger ? 1 : 0));
        dest.writeByte((byte) (user ? 1 : 0));
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeByte((byte) (selectable ? 1 : 0));
        dest.writeByte((byte) (active ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactEntity> CREATOR = new Creator<ContactEntity>() {
        @Override
        public ContactEntity createFromParcel(Parcel in) {
            return new ContactEntity(in);
        }

        @Override
        public ContactEntity[] newArray(int size) {
            return new ContactEntity[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactEntity)) return false;
        ContactEntity that = (ContactEntity) o;
        // Two entries of the same contact with different numbers are not equal, and name, flags
        // and avatar are ignored. hashCode uses the same two fields, so the pair stays consistent
        // in hash collections.
        return id == that.id && eq(tel, that.tel);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does, then mixes in tel with
        // the usual multiplier of 31.
        int h = (int) (id ^ (id >>> 32));
        h = 31 * h + (tel == null ? 0 : tel.hashCode());
        return h;
    }

    @Override
    public String toString() {
        // Example: name 张三 and tel 123 print as 张三<123>.
        return name + "<" + tel + ">";
    }
}

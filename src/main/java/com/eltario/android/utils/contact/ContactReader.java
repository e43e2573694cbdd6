/*
 * Queries the phone-number table of the Android contacts provider and maps each row that has a
 * non-null number to a ContactEntity. It can read the whole address book or one contact id. Both
 * public methods share query, which fills id, name, tel and photoUri and sets avatarKey to the
 * contact id. A missing read-contacts permission gives an empty array instead of an exception.
 */
package com.eltario.android.utils.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取手机通讯录：每个号码一条ContactEntity
 */
public final class ContactReader {
    /**
     * The column order here fixes the cursor indexes 0 to 3 that query reads.
     */
    private static final String[] PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI
    };

    private ContactReader() {
    }

    /**
     * 读取全部联系人
     */
    public static ContactEntity[] readContacts(Context context) {
        return query(context, null, null);
    }

    /**
     * 读取一个联系人的全部号码
     */
    public static ContactEntity[] readById(Context context, long contactId) {
        // The id goes in as a bound argument and is not concatenated into the selection.
        return query(context, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[] { String.valueOf(contactId) });
    }

    private static ContactEntity[] query(Context context, String selection, String[] args) {
        List<ContactEntity> list = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // A null sort order leaves the row order to the provider.
            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, selection, args, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(2);
                    // Rows with no number are skipped, so the result can be shorter than the
                    // cursor.
                    if (number == null) {
                        continue;
                    }
                    ContactEntity entity = new ContactEntity(cursor.getString(1), number);
                    entity.id = cursor.getLong(0);
                    // Replaces the tel-hash key set by the constructor, so every number of one
                    // contact shares that contact's default avatar.
                    entity.avatarKey = entity.id;
                    String photo = cursor.getString(3);
                    entity.photoUri = photo == null ? "" : photo;
                    list.add(entity);
                }
            }
        } catch (SecurityException e) {
            // 无读取通讯录权限时返回空
        } finally {
            // Closed in finally, so the cursor is released even if reading the rows throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Never returns null. A null cursor, no rows or a permission SecurityException all give an
        // empty array.
        return list.toArray(new ContactEntity[list.size()]);
    }
}

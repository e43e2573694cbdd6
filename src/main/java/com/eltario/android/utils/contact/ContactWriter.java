/*
 * Creates address-book entries through the contacts provider. It inserts a raw contact row first,
 * then a structured-name row and one mobile phone row per number attached to it, and finally looks
 * up the aggregate contact the provider linked that raw contact to. insert wraps addContact for
 * one ContactEntity and copies the resulting id into it. Each row is a separate provider call, not
 * one batch.
 */
package com.eltario.android.utils.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Collections;
import java.util.List;

/**
 * 写入手机通讯录
 */
public class ContactWriter {
    private final Context context;

    public ContactWriter(Context context) {
        // Keeps the application context, so the writer does not hold on to the caller's activity.
        this.context = context.getApplicationContext();
    }

    /**
     * 写入一个联系人（姓名+号码），并把得到的联系人id写回contact.id
     * @return 联系人id，失败时为-1
     */
    public long insert(ContactEntity contact) {
        // Only the entity's name and its single tel are written; its photo and flags are not.
        long id = addContact(context, contact.name, Collections.singletonList(contact.tel));
        if (id != -1) {
            contact.id = id;
            // Matches ContactReader, which also keys avatars by contact id.
            contact.avatarKey = id;
        }
        return id;
    }

    /**
     * 写入一个联系人，带多个号码
     * @return 联系人id，失败时为-1
     */
    public static long addContact(Context context, String name, List<String> tels) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // An empty ContentValues creates a raw contact with no columns set, and the returned URI
        // ends in its row id.
        Uri rawUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
        if (rawUri == null) {
            return -1;
        }
        long rawId = ContentUris.parseId(rawUri);

        // values is reused for every data row, so it is cleared first to keep the previous row's
        // columns out of the next one.
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);

        // An empty list gives a contact that has a name only.
        for (String tel : tels) {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, tel);
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }

        // Falls back to the raw contact id when the row or its CONTACT_ID column is missing or
        // null.
        long contactId = rawId;
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts.CONTACT_ID },
                ContactsContract.RawContacts._ID + "=?", new String[] { String.valueOf(rawId) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                contactId = cursor.getLong(0);
            }
            cursor.close();
        }
        return contactId;
    }
}

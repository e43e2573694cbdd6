package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's contacts store (authority com.android.contacts), which Robolectric
 * lacks: the ContactsContract tables on SQLite, each raw contact being its own contact. Register
 * it with Robolectric.setupContentProvider(ContactsStoreProvider.class, ContactsContract.AUTHORITY).
 * URIs: contacts[/#], contacts/#/data, contacts/#/photo, contacts/lookup/KEY[/#], raw_contacts[/#]
 * (insert adds a contact), data[/#] (insert), data/phones[/#]. A contact's display_name comes from
 * its name row (data1, else data2 and data3), else its first phone; sort_key and lookup follow;
 * photo_uri is contacts/ID/photo when it has a photo row (data15).
 */
public class ContactsStoreProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_DATA = 3, CONTACTS_PHOTO = 4,
            CONTACTS_LOOKUP = 5, RAW = 6, RAW_ID = 7, DATA = 8, DATA_ID = 9, PHONES = 10, PHONES_ID = 11;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "contacts/#/data", CONTACTS_DATA);
        MATCHER.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP);
        MATCHER.addURI(a, "raw_contacts", RAW);
        MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONES_ID);
    }

    private static final String CONTACT_COLUMNS = "display_name, display_name_alt, sort_key, sort_key_alt, lookup,"
            + " photo_id, photo_uri, photo_thumb_uri, has_phone_number, in_visible_group";

    private static final String DERIVE_NAMES = "UPDATE contacts SET display_name = COALESCE("
            + "(SELECT COALESCE(data1, NULLIF(TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, '')), ''))"
            + " FROM data_contact WHERE contact_id = contacts._id AND mimetype = ?),"
            + " (SELECT data1 FROM data_contact WHERE contact_id = contacts._id AND mimetype = ?)),"
            + " has_phone_number = EXISTS (SELECT 1 FROM data_contact WHERE contact_id = contacts._id AND mimetype = ?),"
            + " photo_id = (SELECT _id FROM data_contact WHERE contact_id = contacts._id AND mimetype = ?"
            + " AND data15 IS NOT NULL), lookup = CAST(_id AS TEXT)";

    private static final String DERIVE_COPIES = "UPDATE contacts SET display_name_alt = display_name,"
            + " sort_key = display_name, sort_key_alt = display_name,"
            + " photo_uri = CASE WHEN photo_id IS NULL THEN NULL ELSE ? || _id || '/photo' END,"
            + " photo_thumb_uri = CASE WHEN photo_id IS NULL THEN NULL ELSE ? || _id || '/photo' END";

    private SQLiteOpenHelper helper;

    /** The view that a URI reads, the table that it writes, and the rows that it names. */
    private static final class Target {
        final String view;
        final String table;
        final String where;
        final String[] args;

        Target(String view, String table, String where, String... args) {
            this.view = view;
            this.table = table;
            this.where = where;
            this.args = args;
        }
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder dataColumns = new StringBuilder();
                for (int i = 1; i <= 14; i++) {
                    dataColumns.append(", data").append(i).append(" TEXT");
                }
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " display_name_alt TEXT, sort_key TEXT, sort_key_alt TEXT, lookup TEXT, photo_id INTEGER,"
                        + " photo_uri TEXT, photo_thumb_uri TEXT, has_phone_number INTEGER DEFAULT 0,"
                        + " starred INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, aggregation_mode INTEGER DEFAULT 0,"
                        + " deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0"
                        + dataColumns + ", data15 BLOB)");
                db.execSQL("CREATE VIEW data_contact AS SELECT data.*, contact_id, account_name, account_type"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
                db.execSQL("CREATE VIEW view_data AS SELECT data_contact.*, starred, " + CONTACT_COLUMNS
                        + " FROM data_contact JOIN contacts ON data_contact.contact_id = contacts._id");
                db.execSQL("CREATE VIEW view_raw_contacts AS SELECT raw_contacts.*, " + CONTACT_COLUMNS
                        + " FROM raw_contacts JOIN contacts ON raw_contacts.contact_id = contacts._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private Target target(Uri uri) {
        List<String> path = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return new Target("contacts", "contacts", null);
            case CONTACTS_ID:
                return new Target("contacts", "contacts", "_id = ?", path.get(1));
            case CONTACTS_DATA:
                return new Target("view_data", "data", "contact_id = ?", path.get(1));
            case CONTACTS_PHOTO:
                return new Target("view_data", "data", "contact_id = ? AND mimetype = ?", path.get(1),
                        Photo.CONTENT_ITEM_TYPE);
            case CONTACTS_LOOKUP:
                return new Target("contacts", "contacts", "lookup = ?", path.get(2));
            case RAW:
                return new Target("view_raw_contacts", "raw_contacts", null);
            case RAW_ID:
                return new Target("view_raw_contacts", "raw_contacts", "_id = ?", path.get(1));
            case DATA:
                return new Target("view_data", "data", null);
            case DATA_ID:
                return new Target("view_data", "data", "_id = ?", path.get(1));
            case PHONES:
                return new Target("view_data", "data", "mimetype = ?", Phone.CONTENT_ITEM_TYPE);
            case PHONES_ID:
                return new Target("view_data", "data", "mimetype = ? AND _id = ?", Phone.CONTENT_ITEM_TYPE,
                        path.get(2));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Target t = target(uri);
        Cursor cursor = helper.getReadableDatabase().query(t.view, projection,
                DatabaseUtils.concatenateWhere(selection, t.where),
                DatabaseUtils.appendSelectionArgs(selectionArgs, t.args), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
                return Contacts.CONTENT_ITEM_TYPE;
            case RAW:
                return RawContacts.CONTENT_TYPE;
            case RAW_ID:
                return RawContacts.CONTENT_ITEM_TYPE;
            case PHONES:
                return Phone.CONTENT_TYPE;
            case PHONES_ID:
                return Phone.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case RAW:
                ContentValues raw = new ContentValues(values);
                raw.put(RawContacts.CONTACT_ID, db.insertOrThrow("contacts", "display_name", null));
                id = db.insertOrThrow("raw_contacts", null, raw);
                break;
            case DATA:
                id = db.insertOrThrow("data", null, values);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        changed(db);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        for (long id : ids(db, t, selection, selectionArgs)) {
            count += db.update(t.table, values, "_id = ?", new String[]{String.valueOf(id)});
        }
        changed(db);
        return count;
    }

    /** Deleting a contact or raw contact deletes its rows below; a contact left without raw contacts goes. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Long> ids = ids(db, t, selection, selectionArgs);
        for (long id : ids) {
            String[] arg = {String.valueOf(id)};
            if (t.table.equals("contacts")) {
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", arg);
                db.delete("raw_contacts", "contact_id = ?", arg);
            } else if (t.table.equals("raw_contacts")) {
                db.delete("data", "raw_contact_id = ?", arg);
            }
            db.delete(t.table, "_id = ?", arg);
        }
        db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
        changed(db);
        return ids.size();
    }

    private List<Long> ids(SQLiteDatabase db, Target t, String selection, String[] selectionArgs) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = db.query(t.view, new String[]{"_id"}, DatabaseUtils.concatenateWhere(selection, t.where),
                DatabaseUtils.appendSelectionArgs(selectionArgs, t.args), null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    private void changed(SQLiteDatabase db) {
        db.execSQL(DERIVE_NAMES, new Object[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
                Phone.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE});
        String contactsUri = Contacts.CONTENT_URI + "/";
        db.execSQL(DERIVE_COPIES, new Object[]{contactsUri, contactsUri});
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }
}

/*
 * Keeps conference records in a local SQLite database through one SQLiteOpenHelper, which init
 * creates. Every other method uses that helper, so init must run before them or they throw a
 * NullPointerException. save replaces each conference row and its call log rows in one
 * transaction. The read methods turn rows back into ConfRecordDetail and ConfRecordSubDetail
 * objects, and the delete methods remove log rows before conference rows. All public methods
 * synchronize on the class, so calls from different threads run one at a time.
 */
package com.zenririo.tcsdk.voc.conf.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenririo.tcsdk.voc.openapi.ConfRecordDetail;
import com.zenririo.tcsdk.voc.openapi.ConfRecordSubDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK's store of pulled conference records: one row per conference and one per call log,
 * keyed by user id and conference sid.
 */
public class ConfRecordDao {

    private static final String DB_NAME = "tcsdk_conf_record.db";
    private static final String RECORD = "conf_record";
    private static final String LOG = "conf_record_log";

    /**
     * Null until the first init.
     */
    private static SQLiteOpenHelper helper;

    public static synchronized void init(Context context) {
        // A later init is a no-op, even with another context.
        if (helper != null) {
            return;
        }
        // The application context is preferred when present, so the helper keeps the longer-lived
        // context; otherwise the given one is used.
        helper = new SQLiteOpenHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The primary key (userid, confsid) allows one row per user per conference; the
                // log table below has no key.
                db.execSQL("CREATE TABLE " + RECORD + " (userid TEXT, confsid TEXT, st INTEGER, et INTEGER, mode INTEGER,"
                        + " host TEXT, calllen TEXT, logdesc TEXT, cleardesc TEXT, PRIMARY KEY (userid, confsid))");
                db.execSQL("CREATE TABLE " + LOG + " (confsid TEXT, userid TEXT, seqid TEXT, caller TEXT, st INTEGER,"
                        + " description TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * An entry with an empty list leaves its conference with no log rows.
     */
    public static synchronized void save(Map<ConfRecordDetail, List<ConfRecordSubDetail>> records) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<ConfRecordDetail, List<ConfRecordSubDetail>> e : records.entrySet()) {
                ConfRecordDetail d = e.getKey();
                String[] key = {d.getUserId(), d.getConfSid()};
                // Old log lines are removed first because the log table has no key; without this,
                // saving a conference twice would double its lines.
                db.delete(LOG, "userid = ? AND confsid = ?", key);
                ContentValues v = new ContentValues();
                v.put("userid", d.getUserId());
                v.put("confsid", d.getConfSid());
                v.put("st", d.getStartTime());
                v.put("et", d.getEndTime());
                v.put("mode", d.getMode());
                v.put("host", d.getHost());
                v.put("calllen", d.getCallLen());
                v.put("logdesc", d.getLogDesc());
                v.put("cleardesc", d.getClearDesc());
                // CONFLICT_REPLACE overwrites an existing row with the same key, e.g. saving sid
                // "A" twice leaves one row holding the latest values.
                db.insertWithOnConflict(RECORD, null, v, SQLiteDatabase.CONFLICT_REPLACE);
                for (ConfRecordSubDetail s : e.getValue()) {
                    ContentValues l = new ContentValues();
                    // Each log row takes the sub detail's own userid and confsid, not the key of
                    // the entry it is listed under.
                    l.put("confsid", s.getConfSid());
                    l.put("userid", s.getUserId());
                    l.put("seqid", s.getSeqId());
                    l.put("caller", s.getCaller());
                    l.put("st", s.getStartTime());
                    l.put("description", s.getDescription());
                    db.insert(LOG, null, l);
                }
            }
            // An exception anywhere in the loop skips this line, so endTransaction rolls back
            // everything written in this call.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static synchronized List<ConfRecordDetail> getAllDetails() {
        // Records of all users, newest start time first.
        return details(null, null);
    }

    public static synchronized List<ConfRecordDetail> getDetailsByUserId(String userId) {
        return details("userid = ?", new String[]{userId});
    }

    public static synchronized List<ConfRecordSubDetail> getSubDetails(String userId, String confSid) {
        List<ConfRecordSubDetail> list = new ArrayList<>();
        // Lines come back oldest first by st; an empty list means none are stored for that pair.
        Cursor c = helper.getReadableDatabase().query(LOG, new String[]{"confsid", "userid", "seqid", "caller", "st", "description"},
                "userid = ? AND confsid = ?", new String[]{userId, confSid}, null, null, "st");
        try {
            while (c.moveToNext()) {
                list.add(new ConfRecordSubDetail(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getLong(4), c.getString(5)));
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            c.close();
        }
        return list;
    }

    public static synchronized void deleteAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(LOG, null, null);
        db.delete(RECORD, null, null);
    }

    public static synchronized void deleteAllByUserId(String userId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(LOG, "userid = ?", new String[]{userId});
        db.delete(RECORD, "userid = ?", new String[]{userId});
    }

    public static synchronized void delete(String userId, String confSid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] key = {userId, confSid};
        db.delete(LOG, "userid = ? AND confsid = ?", key);
        db.delete(RECORD, "userid = ? AND confsid = ?", key);
    }

    private static List<ConfRecordDetail> details(String where, String[] args) {
        List<ConfRecordDetail> list = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().query(RECORD, new String[]{"userid", "confsid", "st", "et", "mode", "host",
                "calllen", "logdesc", "cleardesc"}, where, args, null, null, "st DESC");
        try {
            while (c.moveToNext()) {
                // Column indexes follow the order of the projection above, so changing one means
                // changing the other.
                list.add(new ConfRecordDetail(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3), c.getInt(4),
                        c.getString(5), c.getString(6), c.getString(7), c.getString(8)));
            }
        } finally {
            c.close();
        }
        return list;
    }
}

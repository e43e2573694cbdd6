/*
 * Copies a bundled SQLite database from the app's assets into the app's database directory, then
 * looks up location rows by number prefix. Both copying and opening resolve the file through
 * databaseFile, and queryLocations finds nothing until the copy exists. Each queryLocations call
 * opens the database, runs one query per prefix, and closes it before returning.
 */
package com.eltario.teamcall.phonelocation;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.eltario.android.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Map;

public class PhoneLocationDb {
    /**
     * Does nothing when the file already exists, so a database copied earlier is never replaced.
     */
    public static void copyDatabaseFromAssets(Context ctx) {
        File phoneLocationDbFile = databaseFile(ctx);
        if (phoneLocationDbFile == null) {
            return;
        }
        if (!phoneLocationDbFile.exists()) {
            // getDatabasePath does not create the directory, so it is made here before the output
            // stream opens the file.
            phoneLocationDbFile.getParentFile().mkdir();
            InputStream is = null;
            FileChannel outputChannel = null;
            ReadableByteChannel inputChannel = null;
            try {
                is = ctx.getAssets().open("");
                outputChannel = new FileOutputStream(phoneLocationDbFile).getChannel();
                inputChannel = Channels.newChannel(is);
                // Copies at most is.available() bytes from position 0, taking that count as the
                // asset's full length.
                outputChannel.transferFrom(inputChannel, 0, is.available());
            } catch (IOException ex) {
                LogUtil.error(ex);
                // Remove a partially copied file so the copy is retried next time
                if (phoneLocationDbFile.exists()) {
                    try {
                        phoneLocationDbFile.delete();
                    } catch (SecurityException e) {
                        LogUtil.error(e);
                    }
                }
            } finally {
                // Closing the channel from Channels.newChannel also closes the asset stream. Close
                // errors are ignored because the copy's outcome is already decided by then.
                if (outputChannel != null) {
                    try {
                        outputChannel.close();
                    } catch (IOException ex) {
                    }
                }
                if (inputChannel != null) {
                    try {
                        inputChannel.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    // The database's name is a hidden blank, which the platform refuses: then there is no database.
    private static File databaseFile(Context ctx) {
        try {
            return ctx.getDatabasePath("");
        } catch (RuntimeException e) {
            LogUtil.error(e);
            return null;
        }
    }

    /**
     * Returns null when the file is absent or SQLite cannot open it. A non-null database must be
     * closed by the caller, as queryLocations does.
     */
    private static SQLiteDatabase openDatabase(Context ctx) {
        SQLiteDatabase result = null;
        File phoneLocationDbFile = databaseFile(ctx);
        if (phoneLocationDbFile != null && phoneLocationDbFile.exists()) {
            try {
                result = SQLiteDatabase.openDatabase(phoneLocationDbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            } catch (SQLiteException e) {
                LogUtil.error(e);
            }
        }
        return result;
    }

    /**
     * Keys of the returned map are the prefixes as passed in, and prefixes with no row are left
     * out. With no input or no database, the map comes back empty.
     */
    static Map<String, PhoneLocation> queryLocations(Context ctx, String[] numbers) {
        Map<String, PhoneLocation> locations = new HashMap<>();
        int count = numbers.length;
        if (count == 0) {
            return locations;
        }
        SQLiteDatabase phoneLocationDb = openDatabase(ctx);
        if (phoneLocationDb == null) {
            return locations;
        }
        for (String number : numbers) {
            // Skips a prefix already found earlier in this call; a repeated prefix that has no row
            // is queried again.
            if (!locations.containsKey(number)) {
                Cursor cur = phoneLocationDb.query(
                        "",
                        new String[]{"number", "region", "province", "city", "carrier"},
                        "number=?",
                        new String[]{number},
                        null,
                        null,
                        null);
                if (cur != null) {
                    // Only the first matching row is used.
                    if (cur.moveToPosition(0)) {
                        String number_ = cur.getString(0);
                        String region = cur.getString(1);
                        String province = cur.getString(2);
                        String city = cur.getString(3);
                        String carrier = "";
                        // The carrier column holds a numeric code: 1, 2 and 3 each pick a carrier
                        // name, and any other code keeps the default.
                        int carrierCode = cur.getInt(4);
                        switch (carrierCode) {
                            case 1:
                                carrier = "";
                                break;
                            case 2:
                                carrier = "";
                                break;
                            case 3:
                                carrier = "";
                                break;
                        }
                        // A province equal to its city, such as both columns holding the same
                        // municipality name, is blanked, leaving the city alone to name the place.
                        if (province.contentEquals(city)) {
                            province = "";
                        }
                        locations.put(number, new PhoneLocation(number_, province, region, city, carrier));
                    }
                    cur.close();
                }
            }
        }
        phoneLocationDb.close();
        return locations;
    }
}

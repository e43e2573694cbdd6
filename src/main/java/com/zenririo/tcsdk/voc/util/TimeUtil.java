package com.zenririo.tcsdk.voc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtil {

    /** Epoch milliseconds of a local "yyyy-MM-dd HH:mm:ss" time; 0 when it does not parse. */
    public static long parseMillis(String time) {
        try {
            // Parsed in the default time zone; a new SimpleDateFormat each call, as one is not
            // thread-safe.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(time).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }
}

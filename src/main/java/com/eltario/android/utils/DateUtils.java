/*
 * Converts between epoch milliseconds and text with SimpleDateFormat in the device's default
 * locale, and turns a count of seconds into a clock-style duration. The two-argument format
 * overloads do the real work, and formatTime and parseTime only supply the yyyy-MM-dd HH:mm:ss
 * pattern. A new formatter is built on every call, so threads share no formatter state.
 */
package com.eltario.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化与解析
 */
public final class DateUtils {
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    /**
     * 毫秒时间按格式输出
     */
    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * 按格式解析时间文本
     * @return 毫秒时间，解析失败时为0
     */
    public static long format(String text, String pattern) {
        // An invalid pattern raises IllegalArgumentException and text that does not match raises
        // ParseException. Both are caught and reported as 0, which is also the value the epoch
        // itself gives.
        try {
            Date date = new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
            return date == null ? 0 : date.getTime();
        } catch (ParseException | IllegalArgumentException e) {
            return 0;
        }
    }

    public static String formatTime(long millis) {
        return format(millis, DEFAULT_PATTERN);
    }

    public static String formatTime(long millis, String pattern) {
        return format(millis, pattern);
    }

    /**
     * 解析 yyyy-MM-dd HH:mm:ss 格式的时间
     * @return 毫秒时间，解析失败时为0
     */
    public static long parseTime(String text) {
        return format(text, DEFAULT_PATTERN);
    }

    /**
     * 秒数输出为 mm:ss，满一小时为 H:mm:ss
     */
    public static String formatDuration(long seconds) {
        // Example: 3725 gives h=1, m=125/60=2 and s=5, printed as 1:02:05. 125 gives h=0, so it
        // takes the mm:ss branch and prints 02:05. Because h takes every full hour, m stays below
        // 60.
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }
}

/*
 * Groups two enums that name units of time and of memory size.
 */
package com.eltario.android.utils;

public class ConstUtils {

    public enum TimeUnit{
        MSEC,SEC,MIN,HOUR,DAY;

    }
    public enum MemoryUnit {
        BYTE,KB,MB,GB;
    }
}

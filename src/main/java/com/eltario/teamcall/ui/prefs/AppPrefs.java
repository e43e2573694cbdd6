/*
 * Keeps a few app flags and per-version timestamps in one private SharedPreferences file, through
 * static accessors. init must run first; every other method reads the static prefs field and
 * throws NullPointerException while it is still null. Writes use apply, so they are saved
 * asynchronously.
 */
package com.eltario.teamcall.ui.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPrefs {

    public static SharedPreferences prefs;

    public static void init(Context ctx) {
        prefs = ctx.getSharedPreferences("app_share", Context.MODE_PRIVATE);
    }

    /**
     * Returns true until setFirstLaunchDone has written false.
     */
    public static boolean isFirstLaunch() {
        return prefs.getBoolean("isFirstLaunchApp", true);
    }

    public static void setFirstLaunchDone() {
        prefs.edit().putBoolean("isFirstLaunchApp", false).apply();
    }

    public static boolean shouldShowFastTip() {
        // True while the tip has not yet been marked shown.
        return prefs.getBoolean("is_show_fast_tip", true);
    }

    public static void setFastTipShown() {
        prefs.edit().putBoolean("is_show_fast_tip", false).apply();
    }

    /**
     * Each version string gets its own key, so a time stored for one version is never read for
     * another. A key that was never written returns 0.
     */
    public static long getUpdateTipTime(String version) {
        return prefs.getLong("app_update_tip_time_" + version, 0);
    }

    public static void setUpdateTipTime(String version, long time) {
        prefs.edit().putLong("app_update_tip_time_" + version, time).apply();
    }
}

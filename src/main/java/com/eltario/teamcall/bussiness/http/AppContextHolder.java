/*
 * Static slot for a process-wide Context; HttpClient uses it to broadcast session expiry and skips
 * the broadcast while it is null.
 */
package com.eltario.teamcall.bussiness.http;

import android.content.Context;

public final class AppContextHolder {
    public static Context context = null;

    public static void setContext(Context context) {
        AppContextHolder.context = context;
    }
}

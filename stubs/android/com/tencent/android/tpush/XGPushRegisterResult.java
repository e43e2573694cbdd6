package com.tencent.android.tpush;

import android.content.Intent;

/**
 * Stands in for Tencent XG push's registration result, read from a FEEDBACK broadcast.
 */
public class XGPushRegisterResult {
    private final String token;

    XGPushRegisterResult(Intent intent) {
        token = intent.getStringExtra("token");
    }

    public String getToken() {
        return token;
    }
}

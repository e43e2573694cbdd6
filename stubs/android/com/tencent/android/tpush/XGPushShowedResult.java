package com.tencent.android.tpush;

import android.content.Intent;

/**
 * Stands in for Tencent XG push's "notification shown" result, read from a FEEDBACK broadcast.
 */
public class XGPushShowedResult {
    private final String title;
    private final String content;

    XGPushShowedResult(Intent intent) {
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}

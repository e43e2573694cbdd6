/*
 * Unlike the SDK class, title and content have no getters here.
 */
package com.tencent.android.tpush;

import android.content.Intent;

/**
 * Stands in for Tencent XG push's pass-through message, read from a PUSH_MESSAGE broadcast.
 */
public class XGPushTextMessage {
    private final String title;
    private final String content;
    private final String customContent;

    XGPushTextMessage(Intent intent) {
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        customContent = intent.getStringExtra("custom_content");
    }

    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return "XGPushTextMessage [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
    }
}

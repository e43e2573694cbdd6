package com.tencent.android.tpush;

import android.content.Intent;

/**
 * Stands in for Tencent XG push's "notification clicked or cleared" result, read from a FEEDBACK
 * broadcast.
 */
public class XGPushClickedResult {
    private final long actionType;
    private final String customContent;

    XGPushClickedResult(Intent intent) {
        actionType = intent.getLongExtra("actionType", 0);
        customContent = intent.getStringExtra("custom_content");
    }

    public long getActionType() {
        return actionType;
    }

    public String getCustomContent() {
        return customContent;
    }
}

package com.tencent.android.tpush;

import java.util.Map;

/**
 * Stands in for Tencent XG push's local notification message, posted by
 * XGPushManager.addLocalNotification.
 */
public class XGLocalMessage {
    long msgId;
    String title;
    String content;
    String activity;
    Map<String, Object> customContent;

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** Class name of the activity that a tap on the notification opens. */
    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setCustomContent(Map<String, Object> customContent) {
        this.customContent = customContent;
    }
}

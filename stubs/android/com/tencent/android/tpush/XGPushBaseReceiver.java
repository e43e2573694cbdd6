package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stands in for Tencent XG push's receiver base (no push service exists here). It calls its
 * callbacks from the broadcasts it receives:
 * action com.tencent.android.tpush.action.PUSH_MESSAGE: onTextMessage (extras "title",
 * "content", "custom_content");
 * action com.tencent.android.tpush.action.FEEDBACK, by int extra "type": 1 onRegisterResult
 * ("errorCode", "token"), 2 onUnregisterResult ("errorCode"), 3 onSetTagResult and
 * 4 onDeleteTagResult ("errorCode", "tagName"), 5 onNotifactionShowedResult ("title", "content"),
 * 6 onNotifactionClickedResult (long "actionType", "custom_content"; with "activity", the tapped
 * local notification's activity is opened first).
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.tencent.android.tpush.action.PUSH_MESSAGE".equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent));
            return;
        }
        if (!"com.tencent.android.tpush.action.FEEDBACK".equals(intent.getAction())) {
            return;
        }
        int errorCode = intent.getIntExtra("errorCode", 0);
        switch (intent.getIntExtra("type", 0)) {
            case 1:
                onRegisterResult(context, errorCode, new XGPushRegisterResult(intent));
                break;
            case 2:
                onUnregisterResult(context, errorCode);
                break;
            case 3:
                onSetTagResult(context, errorCode, intent.getStringExtra("tagName"));
                break;
            case 4:
                onDeleteTagResult(context, errorCode, intent.getStringExtra("tagName"));
                break;
            case 5:
                onNotifactionShowedResult(context, new XGPushShowedResult(intent));
                break;
            case 6:
                if (intent.hasExtra("activity")) { // a tap on a local notification
                    context.startActivity(new Intent().setClassName(context, intent.getStringExtra("activity"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("custom_content", intent.getStringExtra("custom_content")));
                }
                onNotifactionClickedResult(context, new XGPushClickedResult(intent));
                break;
        }
    }
}

package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Stands in for Tencent XG push's manager: local notifications are posted as real Android
 * notifications.
 */
public class XGPushManager {

    /**
     * Posts the message under its id; a tap reports the click and opens its activity with the
     * custom content as JSON in the extra "custom_content".
     */
    public static void addLocalNotification(Context context, XGLocalMessage msg) {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(msg.title)
                .setContentText(msg.content)
                .setAutoCancel(true);
        if (msg.activity != null) {
            // As the push service does, a tap is reported to the app's receiver (a click FEEDBACK),
            // whose base then opens the activity.
            Intent intent = new Intent("com.tencent.android.tpush.action.FEEDBACK")
                    .setPackage(context.getPackageName()).putExtra("type", 6).putExtra("actionType", 0L)
                    .putExtra("activity", msg.activity);
            if (msg.customContent != null) {
                intent.putExtra("custom_content", new JSONObject(msg.customContent).toString());
            }
            builder.setContentIntent(PendingIntent.getBroadcast(context, (int) msg.msgId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify((int) msg.msgId, builder.build());
    }
}

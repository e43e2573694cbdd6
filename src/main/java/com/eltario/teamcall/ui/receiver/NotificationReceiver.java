/*
 * Handles a reservation-reminder broadcast. It reads the reservation theme and id from the intent
 * extras, posts a maximum-priority notification, and briefly lights the screen if the keyguard is
 * up. The notification's tap target depends on the app status: either the launcher intent flagged
 * isFromNotify, or TabNavActivity with ConfPreAlarmOutlineActivity stacked above it. The id serves
 * as both the PendingIntent request code and the notification id, so a repeated id updates the
 * earlier notification.
 */
package com.eltario.teamcall.ui.receiver;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.eltario.android.utils.AppUtils;
import com.eltario.teamcall.R;
import com.eltario.teamcall.ui.activity.ConfPreAlarmOutlineActivity;
import com.eltario.teamcall.ui.activity.TabNavActivity;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Stored in fields rather than locals. When an extra is missing, whatever value the field
     * already holds is used, which is null or 0 on a fresh instance.
     */
    private String confPreTheme;
    private int confPreId;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("confPreTheme"))
                confPreTheme = intent.getStringExtra("confPreTheme");
            if (intent.hasExtra("confPreId"))
                confPreId = intent.getIntExtra("confPreId", -1);
        }
        showNotification(context, confPreTheme, confPreId);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Checks whether the keyguard is showing, even when the device has no secure lock.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            //处于锁屏状态
            Log.e("=NotificationReceiver=", "==isKeyguardLocked==");
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. ON_AFTER_RELEASE resets the
            // user-activity timer on release, so the screen stays lit for a while after the
            // immediate release that follows.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "confPre");
            //点亮屏幕
            wakeLock.acquire();
            //释放
            wakeLock.release();
        }
    }

    private void showNotification(Context context, String confPreTheme, int confPreId) {
        PendingIntent pendingIntent;

        // At app status 3 (in no task), the launcher intent starts the app anew. Otherwise a
        // two-activity back stack is built with the outline activity on top.
        if (AppUtils.getAppStatus(context, context.getPackageName()) == 3) {

            Intent rootIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            rootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Marks this launch as coming from the notification, for the launched activity to
            // read.
            rootIntent.putExtra("isFromNotify",true);

            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent for the same request code and
            // replaces its extras.
            pendingIntent = PendingIntent.getActivity(context, confPreId,
                    rootIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        } else {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Builds a back stack: pressing back from the outline activity returns to
            // TabNavActivity. The first intent carries NEW_TASK because a receiver has no activity
            // task.
            pendingIntent = PendingIntent.getActivities(context, confPreId, new Intent[]{intent, new Intent(context, ConfPreAlarmOutlineActivity.class)},
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }


        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, confPreId,
                new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification on tap. DEFAULT_ALL adds the default sound,
        // vibration and lights. The title is a fixed string, and the body is a fixed label
        // followed by the theme.
        Notification notification = builder.setSmallIcon(R.mipmap.icon_tcall_logo)
                .setAutoCancel(true)
                .setContentTitle("小会")
                .setContentText("我的预约：" + confPreTheme)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        // this.confPreId equals the parameter, because onReceive passes the field in.
        manager.notify(this.confPreId, notification);
    }
}

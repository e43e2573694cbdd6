/*
 * Starts AlarmService whenever any broadcast reaches this receiver, unless AppUtils reports the
 * service as already running. The start intent carries isFromUser=false.
 */
package com.eltario.teamcall.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltario.android.utils.AppUtils;
import com.eltario.teamcall.ui.service.AlarmService;

public class WakeAlarmReceiver extends BroadcastReceiver{

    /**
     * Must match AlarmService's fully qualified class name for the running check to find the
     * service.
     */
    private final String serviceClassName = "com.eltario.teamcall.ui.service.AlarmService";

    @Override
    public void onReceive(Context context, Intent intent) {
        startAlarmService(context);
    }

    private void startAlarmService(Context context){
        boolean serviceIsRunning = AppUtils.isServiceRunning(context,serviceClassName);
        // Skipping the start when the service is already running avoids delivering another start
        // command to it.
        if(!serviceIsRunning){
            Intent intent = new Intent(context, AlarmService.class);
            intent.putExtra("isFromUser",false);
            context.startService(intent);
        }
    }
}

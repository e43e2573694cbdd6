/*
 * Schedules exact wake-up alarms that broadcast to NotificationReceiver, one per pre-alarm entry,
 * using the entry id as the PendingIntent request code. A start marked as from the user cancels
 * the alarm for deleteId, sets one for confPreTime, or does both; any other start reloads
 * PreAlarmCache and re-arms an alarm for every cached entry. On creation the service binds
 * AssistService, and the connection callback puts this service in the foreground. On Lollipop and
 * later it also starts WakeJobService, which restarts this service through the cache path.
 * Wall-clock times from the extras are converted to the elapsed-realtime clock before scheduling.
 */
package com.eltario.teamcall.ui.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.db.meta.ConfPreAlarmEntity;
import com.eltario.teamcall.ui.cache.PreAlarmCache;
import com.eltario.teamcall.ui.receiver.NotificationReceiver;

import java.util.Collection;

public class AlarmService extends Service
{
    /**
     * The theme and id keys are also the extras put on the intents delivered to
     * NotificationReceiver, so both sides must use the same strings.
     */
    private final String KEY_CONF_PRE_THEME="confPreTheme";

    private final String KEY_CONF_PRE_TIME="confPreTime";

    private final String KEY_CONF_PRE_ID="confPreId";

    private final String KEY_DELETE_ID="deleteId";

    private final String KEY_IS_FROM_USER="isFromUser";

    /**
     * Set while a bind to AssistService is pending; onServiceConnected unbinds it and sets it back
     * to null.
     */
    private AssistConnection assistConnection;

    /**
     * Both this service and AssistService go foreground under this id, so they post the same
     * notification.
     */
    private final int FOREGROUND_ID=2;

    private AlarmManager alarmManager;

    /**
     * These fields keep their values across onStartCommand calls. deleteId and confPreTime are
     * read from every start with an intent, so a start without them cancels or schedules nothing.
     * The others are overwritten only when their extra is present.
     */
    private int deleteId=-1;

    private long confPreTime=0;

    private int confPreId;

    private String confPreTheme;

    private boolean isFromUser=false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        alarmManager=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The bind returns at once; the foreground switch happens later in
        // AssistConnection.onServiceConnected.
        bindAssistService();
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        {
            startService(new Intent(this,WakeJobService.class));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent!=null)
        {
            deleteId=intent.getIntExtra(KEY_DELETE_ID,-1);
            confPreTime=intent.getLongExtra(KEY_CONF_PRE_TIME,0);
            if (intent.hasExtra(KEY_CONF_PRE_ID))
            {
                confPreId=intent.getIntExtra(KEY_CONF_PRE_ID,-1);
            }
            if (intent.hasExtra(KEY_CONF_PRE_THEME))
            {
                confPreTheme=intent.getStringExtra(KEY_CONF_PRE_THEME);
            }
            if (intent.hasExtra(KEY_IS_FROM_USER))
            {
                isFromUser=intent.getBooleanExtra(KEY_IS_FROM_USER,false);
            }
        }

        if (isFromUser)
        {
            if (deleteId!=-1)
            {
                Intent alarmIntent=new Intent(getApplicationContext(),NotificationReceiver.class);
                // Intent extras are not compared when matching PendingIntents, so a bare intent
                // with the same request code finds the alarm set with that id and cancel removes
                // it.
                PendingIntent pendingIntent=PendingIntent.getBroadcast(getApplicationContext(),deleteId,alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
            }
            // A user start that carries only a delete id has confPreTime 0 and schedules nothing.
            if (confPreTime!=0)
            {
                Intent alarmIntent=new Intent(getApplicationContext(),NotificationReceiver.class);
                alarmIntent.putExtra(KEY_CONF_PRE_THEME,confPreTheme);
                alarmIntent.putExtra(KEY_CONF_PRE_ID,confPreId);
                PendingIntent pendingIntent=PendingIntent.getBroadcast(getApplicationContext(),confPreId,alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                // confPreTime is wall-clock milliseconds. If it is 60,000 ms after now and
                // elapsedRealtime is 5,000,000, trigger is 5,060,000, one minute ahead on a clock
                // that later wall-clock changes do not move. A time already past gives a trigger
                // in the past, and the alarm fires at once.
                long trigger=confPreTime-System.currentTimeMillis()+SystemClock.elapsedRealtime();
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                {
                    // setExactAndAllowWhileIdle lets the alarm fire during Doze on Marshmallow and
                    // later; earlier releases use plain setExact.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,trigger,pendingIntent);
                }
                else
                {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,trigger,pendingIntent);
                }
            }
        }
        else
        {
            PreAlarmCache.reload();
            Collection<ConfPreAlarmEntity> alarmEntities=PreAlarmCache.getSorted(false);
            if (alarmEntities.size()>0)
            {
                for (ConfPreAlarmEntity confPreAlarmEntity : alarmEntities)
                {
                    Intent alarmIntent=new Intent(getApplicationContext(),NotificationReceiver.class);
                    alarmIntent.putExtra(KEY_CONF_PRE_THEME,confPreAlarmEntity.theme);
                    long preTime=confPreAlarmEntity.preTime;
                    int id=confPreAlarmEntity.key;
                    alarmIntent.putExtra(KEY_CONF_PRE_ID,id);
                    PendingIntent pendingIntent=PendingIntent.getBroadcast(getApplicationContext(),id,alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                    // Any alarm already set for this id is removed before it is set again with the
                    // cache's current time.
                    alarmManager.cancel(pendingIntent);
                    long trigger=SystemClock.elapsedRealtime()+(preTime-System.currentTimeMillis());
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                    {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,trigger,pendingIntent);
                    }
                    else
                    {
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,trigger,pendingIntent);
                    }
                }
            }
        }
        // After the process is killed the system recreates the service with a null intent; the
        // fields then hold their initial values, so isFromUser is false and every cached alarm is
        // re-armed.
        return START_STICKY;
    }

    private void bindAssistService()
    {
        if (assistConnection==null)
        {
            assistConnection=new AssistConnection();
        }
        bindService(new Intent(this,AssistService.class),assistConnection,BIND_AUTO_CREATE);
    }

    /**
     * Builds the notification posted under FOREGROUND_ID by both services.
     */
    public Notification buildNotification()
    {
        Notification.Builder builder=new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.icon_tcall_logo);
        builder.setContentTitle("小会");
        builder.setContentText("小会预约提醒中");
        builder.setContentIntent(PendingIntent.getActivity(this,0,new Intent(),0));
        return builder.build();
    }

    private class AssistConnection implements ServiceConnection
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AssistService.LocalBinder binder=(AssistService.LocalBinder)service;
            AssistService assistService=binder.getService();
            // Order matters: this service goes foreground first, then AssistService posts the same
            // notification id and stopForeground(true) removes that notification. AlarmService's
            // own foreground state is not cleared by this call.
            startForeground(FOREGROUND_ID,buildNotification());
            assistService.startForeground(FOREGROUND_ID,buildNotification());
            assistService.stopForeground(true);
            // Clearing the field makes the next bindAssistService create a new connection.
            unbindService(assistConnection);
            assistConnection=null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {

        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service can only be started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}

/*
 * Schedules a persisted periodic job each time it is started, and on each run starts AlarmService
 * with isFromUser false if AppUtils reports it not running, which makes AlarmService reload and
 * re-arm every alarm. Scheduling again with the same job id replaces the existing job.
 */
package com.eltario.teamcall.ui.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;

import com.eltario.android.utils.AppUtils;

public class WakeJobService extends JobService
{
    private JobScheduler jobScheduler;

    @Override
    public void onCreate()
    {
        super.onCreate();
        jobScheduler=(JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        JobInfo.Builder builder=new JobInfo.Builder(11, new ComponentName(this, WakeJobService.class));
        // The platform raises periods below its minimum, fifteen minutes on Nougat and later, so
        // the job runs less often than every ten seconds there.
        builder.setPersisted(true).setRequiresCharging(false).setPeriodic(10 * 1000);
        jobScheduler.schedule(builder.build());
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        boolean running=AppUtils.isServiceRunning(this, "com.eltario.teamcall.ui.service.AlarmService");
        if (!running)
        {
            Intent intent=new Intent(this, AlarmService.class);
            intent.putExtra("isFromUser", false);
            startService(intent);
        }
        // The work is already done, so the job is finished at once; false asks for no retry, and
        // the periodic schedule goes on.
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        // false means a stopped run is not rescheduled.
        return false;
    }
}

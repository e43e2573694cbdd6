/*
 * Bindable service whose LocalBinder hands back the instance itself, so a caller in the same
 * process, such as AlarmService, can call it directly.
 */
package com.eltario.teamcall.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class AssistService extends Service
{

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder();
    }

    public class LocalBinder extends Binder
    {
        public AssistService getService()
        {
            return AssistService.this;
        }
    }
}

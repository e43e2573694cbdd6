/*
 * Runs one balance request for each start and stores the returned value under the current login
 * tel before stopping. Each start passes its own startId to stopSelf, so the service stops only
 * when that id belongs to the latest start. An error stops it without changing the stored balance.
 */
package com.eltario.teamcall.bussiness.user.kernel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;

/**
 * Started with action com.eltario.balance.service: asks the server for the balance, stores it for
 * the login tel and stops.
 */
public class BalanceService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Cannot be bound; it works only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        UserApi.searchBalance(new ApiCallback<Float>() {
            @Override
            public void onSuccess(Float balance) {
                UserPreferences.setBalance(UserPreferences.getLoginTel(), balance);
                stopSelf(startId);
            }

            @Override
            public void onError(ApiResult result) {
                stopSelf(startId);
            }
        });
        // NOT_STICKY: if the process is killed during the request, the system does not restart the
        // service and the request is lost.
        return START_NOT_STICKY;
    }
}

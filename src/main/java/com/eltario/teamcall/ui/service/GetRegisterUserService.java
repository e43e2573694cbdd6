package com.eltario.teamcall.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.cache.ContactCache;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetRegisterUserService extends Service
{

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // getRegisterUsers runs on Schedulers.io(). The result is handled on the main thread, where
        // the stored numbers are written, "register" is broadcast and the service stops itself.
        Observable.create(new ObservableOnSubscribe<Set<String>>()
        {

            @Override
            public void subscribe(ObservableEmitter<Set<String>> emitter)
            {
                emitter.onNext(getRegisterUsers());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Set<String>>()
        {
            @Override
            public void accept(Set<String> registeredUsers)
            {
                onRegistered(registeredUsers);
            }

            public void onRegistered(Set<String> registerUsers)
            {
                UserPreferences.setUserTelNos(registerUsers);
                sendBroadcast(new Intent("register"));
                stopSelf();
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        stopSelf();
    }

    /**
     * Copies the cached contacts into a list so they can be indexed. Each telNo is passed on as it
     * is, including null or duplicate values.
     */
    public Set<String> getRegisterUsers()
    {
        List<ContactEntity> contacts=new ArrayList<>(ContactCache.getAllContacts());
        int size=contacts.size();
        List<String> telNos=new ArrayList<>();
        for (int i=0; i < size; i++)
        {
            ContactEntity contactEntity=contacts.get(i);
            telNos.add(contactEntity.tel);
        }
        // Numbers are sent to UserApi.getRegisterUser in batches of at most 50 per request.
        return collectRegisteredUsers(telNos,50);
    }

    /**
     * Splits telNos into ceil(size / maxLength) consecutive batches. For example, 120 numbers with
     * a limit of 50 give count 3: [0,50), [50,100) and [100,120). An empty list gives count 0, so
     * no request is made and the set stays empty.
     */
    private Set<String> collectRegisteredUsers(List<String> telNos, int maxLength)
    {
        // Every batch callback adds to this one set. Being a HashSet, a mobile number returned by
        // more than one batch is kept only once.
        final Set<String> result=new HashSet<>();
        int size=telNos.size();
        int quotient=size / maxLength;
        int count;
        if (size % maxLength == 0)
        {
            count=quotient;
        }
        else
        {
            count=quotient + 1;
        }
        int startIndex=0, endIndex=0;
        for (int i=0; i < count; i++)
        {
            // The last batch always ends at size, which absorbs the remainder. This matters when
            // size is not a multiple of maxLength.
            if (i == count - 1)
            {//最后一批
                endIndex=size;
            }
            else
            {//商
                endIndex=endIndex + maxLength;
            }
            List<String> batch=telNos.subList(startIndex, endIndex);
            // subList is a view of telNos. It is turned into an array before the call so each
            // batch has its own String[].
            startIndex=endIndex;
            String[] teleNos=batch.toArray(new String[batch.size()]);
            UserApi.getRegisterUser(teleNos, new ApiCallback<JsonObject>()
            {
                @Override
                public void onSuccess(JsonObject response)
                {
                    JsonArray userInfos=response.getAsJsonArray("userinfos").getAsJsonArray();
                    int infosSize=userInfos.size();
                    for (int i=0; i < infosSize; i++)
                    {
                        JsonObject userInfo=userInfos.get(i).getAsJsonObject();
                        JsonObject secondUserInfo=userInfo.getAsJsonObject("userinfo");
                        result.add(secondUserInfo.getAsJsonPrimitive("telno").getAsString());
                    }
                }

                @Override
                public void onError(ApiResult error)
                {
                    // A failed batch keeps the numbers that were stored as registered before.
                    Set<String> stored=UserPreferences.getUserTelNos();
                    for (int i=0; stored != null && i < teleNos.length; i++)
                    {
                        if (stored.contains(teleNos[i])) result.add(teleNos[i]);
                    }
                }
            });
        }
        return result;
    }
}

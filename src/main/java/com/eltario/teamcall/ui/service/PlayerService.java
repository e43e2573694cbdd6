/*
 * Plays a recording through a local HttpProxyCacheServer and reports its state by broadcasts:
 * cache percent, duration once prepared, errors, and the position every 500 ms. The "msg" extra
 * picks the action: 1 plays a new URL from the start, 2 toggles pause, 3 reloads the current URL
 * and seeks to "errorTime". The MediaPlayer is a static field so that the static ProgressHandler
 * can read it directly, while the handler reaches the service only through a weak reference. A
 * "com.eltario.music.handler" broadcast restarts the progress loop.
 */
package com.eltario.teamcall.ui.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PlayerService extends Service implements CacheListener
{

    /**
     * Created in onCreate and released and set to null in onDestroy; the progress loop stops once
     * it sees null.
     */
    public static MediaPlayer mediaPlayer;

    private String playUrl;

    private HttpProxyCacheServer proxyCache;

    private HandlerReceiver handlerReceiver;

    /**
     * Static, so it is 0 until the first prepare in the process and then holds the length of the
     * last prepared item, which is sent with every progress broadcast.
     */
    private static int duration;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mediaPlayer=new MediaPlayer();
        handlerReceiver=new HandlerReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.eltario.music.handler");
        // Registered here and unregistered in onDestroy, so it lives exactly as long as the
        // service.
        registerReceiver(handlerReceiver, filter);
    }

    @Override
    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable)
    {
        //缓冲进度监听
        Intent intent=new Intent();
        intent.setAction("com.eltario.action.music.secondary_progress");
        // percentsAvailable is the share of the file the proxy has cached so far, from 0 to 100.
        intent.putExtra("SecondaryProgress", percentsAvailable);
        sendBroadcast(intent);
    }

    /**
     * Built while the service is constructed on the main thread, so its no-argument Handler
     * constructor binds it to the main looper, where every tick runs.
     */
    ProgressHandler progressHandler=new ProgressHandler(this);

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mediaPlayer!=null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }
        if (proxyCache!=null)
        {
            proxyCache.unregisterCacheListener(this);
            proxyCache.shutdown();
        }
        // Dropping queued ticks stops progress broadcasts after the player is released.
        progressHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(handlerReceiver);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // A sticky restart delivers no intent, so there is nothing to play.
        if (intent == null)
        {
            return super.onStartCommand(intent, flags, startId);
        }
        final String url=intent.getStringExtra("confrecordurl");
        final int message=intent.getIntExtra("msg", 0);
        if (message == 1)
        {//开始播放
            if (proxyCache == null)
            {
                proxyCache=new HttpProxyCacheServer(this);
            }
            // The URL is routed through the local caching proxy, so playback reads from the proxy
            // address and onCacheAvailable reports cache progress. The listener of an earlier
            // start is dropped first, so only this URL's progress is reported, and once.
            proxyCache.unregisterCacheListener(this);
            proxyCache.registerCacheListener(this, url);
            // playUrl is kept so that msg 3 can reload the same proxied URL later.
            playUrl=proxyCache.getProxyUrl(url);
            startPlayback(0);
        }
        else if (message == 2)
        {//暂停或开始播放
            togglePlayPause();
        }
        else if (message == 3)
        {
            //继续播放
            startPlayback(intent.getIntExtra("errorTime", 0));
        }
        // Set on every start and replaces the previous listener; returning false reports the error
        // as unhandled to MediaPlayer.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                Intent intent=new Intent();
                intent.setAction("com.eltario.action.music.error");
                intent.putExtra("what", what);
                sendBroadcast(intent);
                return false;
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    public void startPlayback(int position)
    {
        try
        {
            // reset returns a used player to the idle state, the only state in which setDataSource
            // is allowed.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(playUrl);
            mediaPlayer.prepareAsync();
            // Setting the listener after prepareAsync still works, because the prepared callback
            // is posted to the main looper and cannot run until this method returns.
            mediaPlayer.setOnPreparedListener(new PreparedListener(position));
            //开始定时广播播放进度
            progressHandler.removeMessages(1);
            progressHandler.sendEmptyMessage(1);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void togglePlayPause()
    {
        if (mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
        }
        else
        {
            mediaPlayer.start();
        }
    }

    private final class PreparedListener implements MediaPlayer.OnPreparedListener
    {
        private int position;

        public PreparedListener(int position)
        {
            this.position=position;
        }

        @Override
        public void onPrepared(MediaPlayer player)
        {
            mediaPlayer.start();
            // The seek runs only for a positive position: msg 3 with errorTime 30000 starts
            // playback and jumps to 30 s, while msg 1 passes 0 and plays from the start.
            if (this.position > 0)
            {
                mediaPlayer.seekTo(this.position);
            }
            Intent intent=new Intent();
            intent.setAction("com.eltario.action.music.duration");
            duration=mediaPlayer.getDuration();
            intent.putExtra("duration", duration);
            sendBroadcast(intent);
        }
    }

    class HandlerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                case "com.eltario.music.handler":
                    progressHandler.removeMessages(1);
                    progressHandler.sendEmptyMessage(1);
                    break;
            }
        }
    }

    private static class ProgressHandler extends Handler
    {

        WeakReference<Service> serviceRef;

        private ProgressHandler(Service service)
        {
            serviceRef=new WeakReference<Service>(service);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // The weak reference is empty once the service has been collected, and the tick is
            // then dropped.
            PlayerService playerService=(PlayerService)serviceRef.get();
            if (playerService == null)
            {
                return;
            }
            if (msg.what == 1)
            {
                if (mediaPlayer != null)
                {
                    final int current=mediaPlayer.getCurrentPosition();
                    Intent intent=new Intent();
                    intent.putExtra("current", current);
                    intent.putExtra("isPlaying", mediaPlayer.isPlaying());
                    intent.putExtra("duration", duration);
                    intent.setAction("com.eltario.action.music.current");
                    playerService.sendBroadcast(intent);
                    // Each tick queues the next one after 500 ms, so the loop runs until
                    // mediaPlayer is null or the messages are removed.
                    playerService.progressHandler.sendEmptyMessageDelayed(1, 500);
                }
            }
        }
    }
}

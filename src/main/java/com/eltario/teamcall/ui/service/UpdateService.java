/*
 * Downloads an update APK into the app's external downloads directory and hands it to the system
 * installer, showing progress in one notification. A start needs an "apkUrl" extra. If a file with
 * the fixed name already exists, it is installed directly when its version code is higher than the
 * installed one and its signatures match, and is otherwise deleted and downloaded again. After a
 * download the signature check runs again, and a file that passes both starts the installer and
 * leaves a notification that reopens it. progressBuilder is reused for every notification state
 * under NOTIFY_ID.
 */
package com.eltario.teamcall.ui.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import com.eltario.teamcall.R;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.Arrays;

import okhttp3.Call;

public class UpdateService extends Service
{
    private String downloadDir;
    private String apkName;
    private String apkUrl;
    private File apkFile;
    private final int NOTIFY_ID=100;
    /**
     * Set once per service instance; the first progress callback uses it to post the initial
     * progress notification.
     */
    private boolean firstProgress=true;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder progressBuilder;
    /**
     * Last percent posted. The notification is updated only when progress moves at least 5 points:
     * from 0, a callback at 3 is skipped, 7 is posted, and the next update needs 12 or more.
     */
    private int lastProgress=0;

    @Override
    public void onCreate()
    {
        super.onCreate();
        notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        progressBuilder=new NotificationCompat.Builder(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // getExternalFilesDir returns null when external storage is unavailable, and the
            // resulting exception ends the start here with a toast.
            downloadDir=getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), "SD卡不可用,请检查", Toast.LENGTH_SHORT).show();
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        // The fixed name lets startDownload find a file left by an earlier run.
        apkName="teamcall.apk";
        // A sticky restart after the process was killed brings a null intent and so no link.
        apkUrl=intent==null ? null : intent.getStringExtra("apkUrl");
        if (apkUrl==null)
        {
            Toast.makeText(getApplicationContext(), "获取下载链接失败", Toast.LENGTH_SHORT).show();
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        startDownload();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        stopSelf();
    }

    private void startDownload()
    {
        apkFile=new File(downloadDir, apkName);
        if (apkFile.exists())
        {
            PackageManager pManager=getPackageManager();
            try
            {
                int currentVersion=pManager.getPackageInfo(this.getPackageName(), 0).versionCode;
                // An unreadable leftover archive counts as outdated.
                PackageInfo apkInfo=pManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SERVICES);
                int apkVersion=apkInfo == null ? -1 : apkInfo.versionCode;
                // With installed version 12, an archive of version 13 with matching signatures is
                // installed; an archive of version 12, or one that fails the signature check, is
                // deleted and downloaded again.
                if (apkVersion > currentVersion && hasMatchingSignature(apkFile))
                {//安装
                    // launchInstaller starts the installer itself, so calling it here both
                    // builds the intent and launches it.
                    launchInstaller(apkFile, this);
                    stopSelf();
                }
                else
                {//删除,重新下载
                    apkFile.delete();
                    downloadApk(apkUrl, apkName, downloadDir);
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            downloadApk(apkUrl, apkName, downloadDir);
        }
    }

    private void downloadApk(String url, String apkName, String downloadDir)
    {
        // FileCallBack writes to downloadDir/apkName, the same path as apkFile, which
        // onDownloadComplete and onError then check.
        OkHttpUtils.get().url(url).build().execute(new FileCallBack(downloadDir, apkName)
        {
            @Override
            public void onResponse(File response, int id)
            {
                //下载完成
                finishDownload(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id)
            {
                Toast.makeText(getApplicationContext(), "下载出错", Toast.LENGTH_SHORT).show();
                // A partial file is removed so the next start downloads again, not the existence
                // check in startDownload.
                if (apkFile.exists())
                {
                    apkFile.delete();
                }
                showNotificationText("更新失败");
                notificationManager.notify(NOTIFY_ID, progressBuilder.build());
                stopSelf();
            }

            @Override
            public void inProgress(float progress, long total, int id)
            {
                super.inProgress(progress, total, id);
                if (firstProgress)
                {
                    showDownloadProgress();
                    firstProgress=false;
                }
                // progress is a fraction; the cast truncates, so 0.129 becomes 12.
                int currentProgress=(int)(progress * 100.0F);
                int diff=currentProgress - lastProgress;
                if (diff >= 5)
                {
                    lastProgress=currentProgress;
                    progressBuilder.setProgress(100, currentProgress, false);
                    notificationManager.notify(NOTIFY_ID, progressBuilder.build());
                }
            }

            public void finishDownload(File response, int id)
            {
                // The downloaded file is checked through apkFile, which points to the same path as
                // response.
                onDownloadComplete();
                stopSelf();
            }
        });
    }

    private void showDownloadProgress()
    {
        showNotificationText("正在下载新版本...");

        progressBuilder.setProgress(100, 0, false);
        notificationManager.notify(NOTIFY_ID, progressBuilder.build());
    }

    private void onDownloadComplete()
    {
        if (!apkFile.exists())
        {
            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_SHORT).show();
            stopSelf();
        }
        else if (!hasMatchingSignature(apkFile))
        {
            apkFile.delete();
            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_SHORT).show();
            showNotificationText("更新失败");
            notificationManager.notify(NOTIFY_ID, progressBuilder.build());
            stopSelf();
        }
        else
        {
            // launchInstaller starts the installer right away; the intent it returns is then
            // wrapped so that tapping the notification opens the installer again.
            Intent installIntent=launchInstaller(apkFile, this);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // notification carries this intent.
            PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, installIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            showNotificationText("下载完成,点击安装");
            // A maximum of 0 removes the progress bar from the reused builder.
            progressBuilder.setProgress(0, 0, false);
            progressBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(NOTIFY_ID, progressBuilder.build());
            stopSelf();
        }
    }

    /**
     * Returns true only when the archive parses, names this app's package, and has a non-empty
     * signature array equal element by element to the installed app's signatures. A parse failure
     * or a failed lookup gives false.
     */
    private boolean hasMatchingSignature(File file)
    {
        PackageManager pm=getPackageManager();
        PackageInfo archiveInfo=pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName))
        {
            return false;
        }
        try
        {
            PackageInfo installedInfo=pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archiveInfo.signatures != null && archiveInfo.signatures.length > 0
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    private void showNotificationText(String text)
    {
        // These settings stay on the shared builder, so later notify calls reuse the text, icons
        // and any content intent set before.
        progressBuilder.setWhen(System.currentTimeMillis()).
                setContentText(text).
                setContentTitle("小会更新").
                setAutoCancel(true).
                setSmallIcon(R.mipmap.icon_tcall_logo).
                setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.info_about_tcall_logo));
    }

    private Intent launchInstaller(File targetFile, Context context)
    {
        Intent intent=new Intent();
        // NEW_TASK is required to start an activity from a Service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Uri contentUri=FileProvider.getUriForFile(context, "com.eltario.teamcall.provider", targetFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String type=context.getContentResolver().getType(contentUri);
            intent.setDataAndType(contentUri, type);
        }
        else
        {
            intent.setDataAndType(Uri.fromFile(targetFile), "application/vnd.android.package-archive");
        }
        try
        {
            startActivity(intent);
        }
        catch (Exception e)
        {
            Toast.makeText(context, "没有找到打开此类文件的程序", Toast.LENGTH_SHORT).show();
        }
        return intent;
    }

    /**
     * The installer's FileProvider for the "com.eltario.teamcall.provider" authority; FileProvider
     * reads its paths for one authority only, so each authority needs its own provider class.
     */
    public static class ApkProvider extends FileProvider
    {
    }
}

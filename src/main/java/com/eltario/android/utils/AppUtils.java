/*
 * Asks PackageManager and ActivityManager about one package: its version code, where its tasks
 * sit, and whether a named service is running. Each method reads system state fresh on every call
 * and keeps nothing between calls.
 */
package com.eltario.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class AppUtils {

    public static int getVersionCode(Context context){
        return getVersionCode(context, context.getPackageName());
    }
    /**
     * Returns -1 for a null or blank package name, or when PackageManager has no package by that
     * name.
     */
    public static int getVersionCode(Context context,String packageName) {
        int version = -1;
        if (!StringUtils.isEmpty(packageName)) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
                if (pinfo != null) {
                    version = pinfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }
    /**
     * Returns 1 when the package owns the top activity of the first task among at most 20 running
     * tasks. Returns 2 when it owns the top activity of any other listed task, and 3 when none
     * match or the list is empty.
     */
    public static int getAppStatus(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(20);
        // 判断程序是否在栈顶
        if (!tasks.isEmpty() && tasks.get(0).topActivity.getPackageName().equals(packageName)) {
            return 1;
        } else {
            // 判断程序是否在栈里
            for (ActivityManager.RunningTaskInfo taskInfo : tasks) {
                if (taskInfo.topActivity.getPackageName().equals(packageName)) {
                    return 2;
                }
            }
            //栈里找不到, 返回3
            return 3;
        }
    }
    public static boolean isServiceRunning(Context context, String serviceName) {
        boolean isWork = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 40 running services are scanned, and a match needs the exact fully
        // qualified class name.
        List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(40);
        int size=infos.size();
        if(size>0){
            for (int i = 0; i < size; i++) {
                if (infos.get(i).service.getClassName().equals(serviceName)) {
                    isWork = true;
                    break;
                }
            }
        }

        return isWork;
    }
}

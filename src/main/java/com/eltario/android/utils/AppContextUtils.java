/*
 * Holds a process-wide application Context and checks, by reflection on AppOpsManager, whether the
 * app may post notifications. init must run before appContext is read, because the field stays
 * null until then.
 */
package com.eltario.android.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AppContextUtils {

    /**
     * Null until init is called, and always assigned from getApplicationContext() rather than from
     * the context that was passed in.
     */
    public static Context appContext;
    public static void init(Context context){
        appContext=context.getApplicationContext();
    }

    /**
     * 判断当前手机是否打开通知权限
     * @return 是否打开通知权限
     */
    public static boolean isNotificationEnabled(Context context) {
        //获取AppOpsManager对象
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        boolean isOpened = false;

        try {
            //通过反射获取AppOpsManager类
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            //寻找方法
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);

            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // OP_POST_NOTIFICATION is a static field, so the object argument to get is ignored and
            // only the field's value is returned.
            int value = (int) opPostNotificationValue.get(Integer.class);

            // A mode of 0 (MODE_ALLOWED) counts as enabled. Any other mode, or any reflection
            // failure caught below, leaves isOpened false.
            isOpened = ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOpened;
    }
}

package com.eltario.android.utils;

import android.util.Log;

public final class LogUtil {
    public static void debug(String msg) {
        String tag = "LogUtil";
        Log.d(tag, getCallerInfo()+msg);
    }

    public static void warn(String msg) {
        String tag = "LogUtil";
        Log.w(tag, getCallerInfo()+msg);
    }

    public static void info(String msg) {
        String tag = "LogUtil";
        Log.i(tag, getCallerInfo()+msg);
    }

    public static void error(String msg) {
        String tag = "LogUtil";
        Log.e(tag, getCallerInfo()+msg);
    }

    public static void error(Throwable throwable) {
        String tag = "LogUtil";
        Log.e(tag, getCallerInfo(), throwable);
    }

    private static String getCallerInfo() {
        String fileName;
        String logClassName=LogUtil.class.getName();
        boolean logFlag=false;
        StackTraceElement traceElement[] = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : traceElement) {
            try {
                if (!logFlag) {
                    if (stackTraceElement.getClassName().startsWith(logClassName)) {
                        logFlag=true;
                    }
                    continue;
                }else if (stackTraceElement.getClassName().startsWith(logClassName)) {
                    continue;
                }
                Class<?> classNameTemp = Class.forName(stackTraceElement.getClassName());
                fileName = "[ " + getClassSimpleName(classNameTemp) + ".java"
                        + " , " + stackTraceElement.getMethodName() + "() , at "
                        + stackTraceElement.getLineNumber()
                        + " ]：日志消息：\n";
                return fileName;
            } catch (ClassNotFoundException e) {
                // skip frames whose class cannot be loaded
            }
        }
        return "[]：日志信息：\n";
    }

    private static String getClassSimpleName(Class<?> classNameTemp) {
        String simpleName = "";
        if (classNameTemp != null) {
            if (classNameTemp.getSimpleName() == null || classNameTemp.getSimpleName().isEmpty()) {
                Class<?> enclosingClass = classNameTemp.getEnclosingClass();
                simpleName = getClassSimpleName(enclosingClass);
            } else {
                simpleName = classNameTemp.getSimpleName();
            }
        }
        return simpleName;
    }
}

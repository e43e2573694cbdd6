/*
 * Writes Android log messages under the tag LogUtil. Each message is prefixed with the calling
 * class's simple name, method and line, found by walking the current thread's stack.
 */
package com.eltario.android.utils;

import android.util.Log;

public final class LogUtil {
    public static void debug(String msg) {
        Log.d("LogUtil", getCallerInfo()+msg);
    }

    public static void warn(String msg) {
        Log.w("LogUtil", getCallerInfo()+msg);
    }

    public static void info(String msg) {
        Log.i("LogUtil", getCallerInfo()+msg);
    }

    public static void error(String msg) {
        Log.e("LogUtil", getCallerInfo()+msg);
    }

    public static void error(Throwable throwable) {
        Log.e("LogUtil", getCallerInfo(), throwable);
    }

    private static String getCallerInfo() {
        String logClassName=LogUtil.class.getName();
        boolean logFlag=false;
        // Frames before the first LogUtil frame belong to the stack-walking calls and are skipped.
        // After that, any further LogUtil frames are skipped too, including nested classes, which
        // startsWith matches. The first other frame is the caller.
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
                // If a frame's class cannot be loaded, that frame is passed over and the next
                // frame is tried instead.
                Class<?> callerClass = Class.forName(stackTraceElement.getClassName());
                return "[ " + getClassSimpleName(callerClass) + ".java"
                        + " , " + stackTraceElement.getMethodName() + "() , at "
                        + stackTraceElement.getLineNumber()
                        + " ]：日志消息：\n";
            } catch (ClassNotFoundException e) {
                // skip frames whose class cannot be loaded
            }
        }
        return "[]：日志信息：\n";
    }

    private static String getClassSimpleName(Class<?> klass) {
        String simpleName = "";
        if (klass != null) {
            // Anonymous classes have an empty simple name, so the enclosing class's name is used.
            // This recurses until a name is found or the class is null, and a null class gives an
            // empty string.
            if (klass.getSimpleName() == null || klass.getSimpleName().isEmpty()) {
                Class<?> enclosingClass = klass.getEnclosingClass();
                simpleName = getClassSimpleName(enclosingClass);
            } else {
                simpleName = klass.getSimpleName();
            }
        }
        return simpleName;
    }
}

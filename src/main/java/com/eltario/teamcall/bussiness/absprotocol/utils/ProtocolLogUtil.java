/*
 * Prints debug log lines to standard output. Each line is prefixed with a fixed tag and with the
 * simple class name, method and line number of the code that called println. The caller is found
 * by walking the current thread's stack trace past the frames that come before this class, through
 * this class's own frames, to the first frame outside it.
 */
package com.eltario.teamcall.bussiness.absprotocol.utils;

public class ProtocolLogUtil {

	private final static String TM_PROTOCOL_BASE = "TmProtocolBase";
	/**
	 * Constant true, so every println call prints.
	 */
	private static final boolean isDebug = true;

	private ProtocolLogUtil() {

	}

	public static void println(String log) {
		if (isDebug) {
			System.out.println(TM_PROTOCOL_BASE + getLocation() + log);
		}
	}
	
	private static String getLocation() {
		boolean isNeed = false;
		String currentClassSimpleName = ProtocolLogUtil.class.getName();
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (StackTraceElement stackTraceElement : stackTrace) {
			try {
				// Frames before the first one from this class, such as the getStackTrace call
				// itself, are ignored. startsWith also matches nested classes of this class.
				if (!isNeed) {
					String className = stackTraceElement.getClassName();
					if (className.startsWith(currentClassSimpleName)) {
						isNeed = true;
					}
				} else if (!stackTraceElement.getClassName().startsWith(currentClassSimpleName)){
					// If the caller's class cannot be loaded, the catch skips that frame and the
					// next frame outside this class is tried.
					Class<?> klass = Class.forName(stackTraceElement.getClassName());
					return "[class:{" + getClassName(klass) + "} method:{" + stackTraceElement.getMethodName() + "} line:{" + stackTraceElement.getLineNumber() + "}]：日志信息：\n";
				}
			} catch (ClassNotFoundException e) {
				// skip frames whose class cannot be loaded
			}
		}
		
		// Reached when no frame after this class's own frames could be resolved.
		return "[]：日志信息：\n";
	}
	
	/**
	 * Anonymous classes have an empty simple name, so the search climbs to the enclosing class. A
	 * null class yields an empty string.
	 */
	private static String getClassName(Class<?> inputClass) {
		if (inputClass != null) {
			if (inputClass.getSimpleName() != null && !inputClass.getSimpleName().isEmpty()) {
				return inputClass.getSimpleName();
			} else {
				Class<?> klass = inputClass.getEnclosingClass();
				return getClassName(klass);
			}
		}
		return "";
	}
		
}

/*
 * One static level, 0 until setLogLevel changes it, controls debug and verbose output for every
 * caller at once; e and w ignore it.
 */
package com.quanero.iconnect.utils;

/**
 * Log over android.util.Log: errors and warnings always, the rest from level 1 up.
 */
public class Log {
	private static int mLogLevel = 0;

	public static void setLogLevel(int level) {
		mLogLevel = level;
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (mLogLevel >= 1)
			android.util.Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (mLogLevel >= 1)
			android.util.Log.v(tag, msg);
	}
}

/*
 * Gates logcat output behind one static flag, so debug, verbose and warning lines can be silenced
 * together while error lines, under one fixed tag, always reach the log.
 */
package jp.jalrito.memories;

import android.util.Log;

/**
 * Log output for the Java side. d, v and w write only while isDebug is set; e always writes.
 */
public class DebugLog {
	public static boolean isDebug = false;

	public static void d(String tag, String msg) {
		if (isDebug) {
			Log.d(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (isDebug) {
			Log.v(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (isDebug) {
			Log.w(tag, msg);
		}
	}

	public static void e(String msg) {
		Log.e("Memories", msg);
	}
}

/*
 * Static Android log wrappers; String.valueOf makes a null message log as "null".
 */
package com.dralero.mpos.util;

import android.util.Log;

/**
 * Logging of the ST reader library (tag "MPOS" where none is given).
 */
public final class Log2 {

	private static final String TAG = "MPOS";

	private Log2() {
	}

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/**
	 * Uses the class's simple name as the tag, e.g. StringCodec for StringCodec.class.
	 */
	public static void info(Class<?> c, String msg) {
		Log.i(c.getSimpleName(), String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * log writes at info level, the same as info.
	 */
	public static void log(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/** A warning. */
	public static void b(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void b(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}
}

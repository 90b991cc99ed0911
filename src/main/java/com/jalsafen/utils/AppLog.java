/*
 * Sends all app logging to android.util.Log: debug, info, warn and the two error methods do the
 * writing, and every other method forwards to one of them, so a change of tag or level handling is
 * made in those five alone.
 */
package com.jalsafen.utils;

import android.util.Log;

/**
 * The app's one log: every level writes to android.util.Log under the tag "ttfzf". The short
 * names (d, e, b, a) and the long ones are the same levels under the names the callers use.
 * Also holds baseUrl, the base of the login service (UILogin switches it to the backup host).
 */
public class AppLog {
	private static final String TAG = "ttfzf";

	/** Base URL of the login service; "login.json" is appended to it. */
	public static String baseUrl = "https://v2.login.example/mobilelr/";

	public static void debug(String msg) {
		// String.valueOf turns a null message into the text "null", so Log is never passed null.
		Log.d(TAG, String.valueOf(msg));
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void warn(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void error(String msg, Throwable t) {
		Log.e(TAG, String.valueOf(msg), t);
	}

	public static void d(String msg) {
		debug(msg);
	}

	/**
	 * b writes at info, not debug.
	 */
	public static void b(String msg) {
		info(msg);
	}

	/**
	 * The one-argument log writes at debug level, while log with a throwable writes at error
	 * level, so adding a throwable changes the level.
	 */
	public static void log(String msg) {
		debug(msg);
	}

	public static void print(String msg) {
		debug(msg);
	}

	public static void logDebug(String msg) {
		debug(msg);
	}

	public static void logInfo(String msg) {
		info(msg);
	}

	public static void logEvent(String msg) {
		info(msg);
	}

	public static void e(String msg) {
		error(msg);
	}

	public static void logError(String msg) {
		error(msg);
	}

	public static void e(String msg, Throwable t) {
		error(msg, t);
	}

	public static void a(String msg, Throwable t) {
		error(msg, t);
	}

	public static void log(String msg, Throwable t) {
		error(msg, t);
	}

	public static void logError(String msg, Throwable t) {
		error(msg, t);
	}

	public static void logException(String msg, Throwable t) {
		error(msg, t);
	}

	public static void exception(String msg, Throwable t) {
		error(msg, t);
	}

	public static void errorWithCause(String msg, Throwable t) {
		error(msg, t);
	}
}

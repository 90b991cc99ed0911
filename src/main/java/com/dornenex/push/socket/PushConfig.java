/*
 * Static push connection settings shared by every caller, with log helpers tagged "pushlog".
 */
package com.dornenex.push.socket;

import android.util.Log;

public class PushConfig {

	public static String connectionId;
	public static char[] clientName = "pushclient".toCharArray();
	/**
	 * Volatile, so a new value set by one thread is seen by others.
	 */
	public static volatile String serverHost = "203.0.113.10";
	public static volatile int serverPort = 9292;
	public static volatile String serverAddress = "203.0.113.10:7048";

	/**
	 * While false, all three log methods do nothing.
	 */
	private static boolean debugEnabled = false;

	public static void logError(String message) {
		if (debugEnabled)
			Log.e("pushlog", message);
	}

	public static void logError(String message, Throwable t) {
		if (debugEnabled)
			Log.e("pushlog", message, t);
	}

	public static void logInfo(String message) {
		if (debugEnabled)
			Log.i("pushlog", message);
	}

}

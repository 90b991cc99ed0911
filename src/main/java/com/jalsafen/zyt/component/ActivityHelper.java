/*
 * Holds weak references to registered activities in one static list, so a registered screen can
 * still be garbage-collected; every method that touches the list is synchronized on the class.
 * finishAllActivities finishes each live, unfinished entry and empties the list, so screens opened
 * later must register again. The notification counter only feeds a debug log line.
 */
package com.jalsafen.zyt.component;

import android.app.Activity;
import android.content.Context;

import com.jalsafen.utils.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens that opening a push notification closes: each screen adds itself when it
 * starts, finishAllActivities finishes those still open.
 */
public class ActivityHelper {
	private static final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();
	private static int notificationsReceived;

	public static synchronized void addActivity(Activity activity) {
		// Comparison is by identity, so the same activity is never listed twice.
		for (WeakReference<Activity> ref : activities) {
			if (ref.get() == activity) {
				return;
			}
		}
		activities.add(new WeakReference<Activity>(activity));
	}

	/** The same as addActivity. */
	public static void init(Activity activity) {
		addActivity(activity);
	}

	/** The same as addActivity. */
	public static void attach(Activity activity) {
		addActivity(activity);
	}

	/** The same as addActivity. */
	public static void initActivity(Activity activity) {
		addActivity(activity);
	}

	public static synchronized void finishAllActivities(Context context) {
		for (WeakReference<Activity> ref : activities) {
			Activity a = ref.get();
			if (a != null && !a.isFinishing()) {
				a.finish();
			}
		}
		// Cleared references are dropped here as well; until then they stay in the list.
		activities.clear();
	}

	/** Counts notifications that arrived from the push service. */
	public static synchronized void markNotification(Context context, int count) {
		notificationsReceived += count;
		AppLog.debug("push notifications received: " + notificationsReceived);
	}
}

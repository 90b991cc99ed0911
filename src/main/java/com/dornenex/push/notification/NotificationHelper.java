/*
 * Posts one system notification per call, with the app logo and app name looked up by resource
 * name through ResourceLookup and the given text as content. Tapping it sends the given intent as
 * a broadcast, and the notification then removes itself.
 */
package com.dornenex.push.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.base.app.util.ResourceLookup;
import com.dornenex.push.model.Stanza;

/**
 * Shows push notifications.
 */
@SuppressLint("NewApi")
public class NotificationHelper {

	private static Context context;
	private static NotificationManager notificationManager;
	private static Notification notification;

	private static Stanza sender = new Stanza();

	public static int notificationId = 1;

	public static void showNotification(Context context, Intent intent, String content) {
		NotificationHelper.context = context;

		// Request code 0 with FLAG_UPDATE_CURRENT means matching intents share one PendingIntent,
		// whose extras are replaced by the newest call's.
		PendingIntent p_intent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// setDefaults(1) is Notification.DEFAULT_SOUND, so the system default sound plays.
		notification = new Notification.Builder(context).setAutoCancel(true) // 自动回收
				.setWhen(System.currentTimeMillis()).setSmallIcon(ResourceLookup.getDrawableId(context, "app_logo"))
				.setTicker(context.getString(ResourceLookup.getStringId(context, "app_name")))
				.setContentTitle(context.getString(ResourceLookup.getStringId(context, "app_name"))).setContentText(content)
				.setDefaults(1).setContentIntent(p_intent).build();

		notificationManager = ((NotificationManager) context.getSystemService("notification"));
		// The static counter starts at 1 and rises on each call, so every notification gets a new
		// id and does not replace earlier ones.
		notificationManager.notify(notificationId++, notification);

	}

}

/*
 * Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface: the push service's intent
 * actions and extras, and a client that registers with no push server (there is none here), hands
 * the app its registration id as the SDK does (a broadcast) and clears the app's notifications.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static String registrationId = "";
    private static boolean debug;

    /**
     * Registers the phone as the SDK does (with no push server here): the install gets its registration id once
     * (kept in the SDK's own preferences) and the app is handed it by the SDK's broadcast to its package.
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("cn.jpush.android", Context.MODE_PRIVATE);
        registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            // The id is made locally from a random number here; the JPush SDK gets it from its
            // push server after init returns, so getRegistrationID can still give an empty string
            // just after init there.
            registrationId = String.format("1%018x", new SecureRandom().nextLong() & 0x7FFFFFFFFFFFFFFFL);
            prefs.edit().putString("registration_id", registrationId).commit();
        }
        context.sendBroadcast(new Intent(ACTION_REGISTRATION_ID).addCategory(context.getPackageName())
                .setPackage(context.getPackageName()).putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    public static void setDebugMode(boolean on) {
        debug = on;
    }

    public static String getRegistrationID(Context context) {
        return registrationId;
    }

    public static void clearAllNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }

    /**
     * Empty here, as are onResume and onPause; the JPush SDK reports these events to its server.
     */
    public static void reportNotificationOpened(Context context, String msgId) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}

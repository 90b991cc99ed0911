/*
 * Stand-in for the TalkingData SDK's com.tendcloud.tenddata.TCAgent: the analytics events go to
 * the log instead of TalkingData's servers.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TCAgent {
    private static boolean reportUncaught;

    public static void init(Context context, String appId, String channel) {
        Log.i("TCAgent", "init channel=" + channel);
    }

    /**
     * The flag is only stored here, whereas TalkingData's SDK, when it is on, captures and reports
     * uncaught exceptions.
     */
    public static void setReportUncaughtExceptions(boolean on) {
        reportUncaught = on;
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i("TCAgent", "event " + eventId + " / " + label);
    }
}

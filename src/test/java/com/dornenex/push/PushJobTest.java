/*
 * Runs the push client end to end against StubServer. Configuration is written to the app's
 * preferences, and the boot receiver and the background service are started. The test then polls
 * until a login token appears, and after that until a pushed message shows as a notification. The
 * server is stopped in finally, so it is stopped even when an assertion fails.
 */
package com.dornenex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dornenex.push.receiver.BootReceiver;
import com.dornenex.push.service.BackService;
import com.jalsafen.stubserver.StubServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Push: started on boot, the client logs in on the push socket and a message sent on the server becomes a notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushJobTest {

    /**
     * Up to 200 rounds of idling and 25 ms sleeps, about five seconds, ending early once done
     * holds.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void messageSentOnTheServerArrivesAsNotification() throws Exception {
        StubServer server = StubServer.start();
        try {
            server.pointAppHere();
            Application app = RuntimeEnvironment.getApplication();
            // Points the client's socket settings at loopback and at the stub server's push port.
            app.getSharedPreferences("ipconfig", 0).edit().putString("socketip", "127.0.0.1")
                    .putInt("socketport", server.pushPort()).commit();
            SharedPreferences prefs = app.getSharedPreferences("TockenID", 0);
            prefs.edit().putString("username", "13800000017").commit();
            new BootReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
            Robolectric.buildService(BackService.class).create().startCommand(0, 1);

            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // A non-empty "tockenId" is the only sign of a completed login that this test checks.
            until(() -> !prefs.getString("tockenId", "").isEmpty());
            assertFalse("no login token from the push server", prefs.getString("tockenId", "").isEmpty());

            server.push().send("13800000017", "您的交易已结算");
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits for a second notification and checks only the newest one; earlier
            // notifications are not inspected.
            until(() -> shadowOf(nm).getAllNotifications().size() >= 2);
            Notification last = shadowOf(nm).getAllNotifications().get(shadowOf(nm).getAllNotifications().size() - 1);
            assertEquals("您的交易已结算", shadowOf(last).getContentText().toString());
        } finally {
            server.stop();
        }
    }
}

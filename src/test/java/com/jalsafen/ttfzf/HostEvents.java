/*
 * Carries out the script steps that act on the phone's surroundings rather than on its screen, and
 * keeps the Bluetooth scene between steps. Launch passes each line it does not handle itself to
 * step, split into at most three words, together with the back-end object. That object is reached
 * only by reflection, so this class compiles without it. Devices added by bt stay in inRange for
 * the whole run. Launch calls tick on every settle round, and tick turns adapter state changes and
 * ongoing discovery into the broadcasts Android would send.
 */
package com.jalsafen.ttfzf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * What the phone's surroundings do, for the start driver and tests: a Bluetooth reader that is switched on
 * nearby (a discovery the app starts finds it) and a reader plugged into the audio jack.
 * <pre>
 *   bt NAME ADDRESS   a Bluetooth device with this name in range
 *   plug / unplug     a reader (with microphone line) in the headset jack, or pulled out
 *   merchant PHONE PASSWORD [MCC [MODELS]]   a merchant that the stand-in back end already has (registered before
 *                     the run, as registration leaves it: shop 张三商行, holder 张三 and his ID, settlement card
 *                     6222020200112233446), of this category (9998: a reader merchant, who binds readers himself),
 *                     with these reader models bound by its agent (its login's ptl, e.g. I21B,MF60)
 *   expire PHONE      the merchant's logins time out at the stand-in back end (it answers "E0")
 *   service [CLASS]   the services the app asked to start run now, in order (with CLASS: that one is started
 *                     first, for a service nothing in the app starts)
 *   boot PHONE        the phone starts up (BOOT_COMPLETED), its push client set to the stand-in push socket as
 *                     user PHONE (the "ipconfig"/"TockenID" settings, which nothing in the app writes); the
 *                     services this starts run; then the network comes up (CONNECTIVITY_ACTION)
 *   push USER TEXT    the stand-in push server sends TEXT to USER (delivered at the client's next heartbeat)
 *   notification      taps the newest notification the app shows
 * </pre>
 */
final class HostEvents {
    /**
     * Every device a bt step added, in order; never removed, so each new discovery finds all of
     * them again.
     */
    private final List<BluetoothDevice> inRange = new ArrayList<>();
    /**
     * Devices already reported in the current discovery; tick empties it whenever no discovery is
     * running.
     */
    private final List<BluetoothDevice> announced = new ArrayList<>();
    /**
     * The adapter state last broadcast; because it starts at STATE_OFF, an adapter that is already
     * on yields an OFF-to-ON change at the first tick.
     */
    private int adapterState = BluetoothAdapter.STATE_OFF;
    /**
     * Counts up across every non-IntentService the service step starts, so each startCommand gets
     * a fresh start id: 1, 2, 3 and so on.
     */
    private int startId;

    /** Handles the step, or returns false when it is not one of these. */
    @SuppressWarnings("unchecked")
    boolean step(String[] w, Object server) throws Exception {
        // w comes from Launch's three-way split: w[0] is the step word, w[1] the next word, and
        // w[2] the rest of the line with its spaces.
        switch (w[0]) {
            case "merchant": {
                Object ledger = server.getClass().getMethod("ledger").invoke(server);
                // Rejoins and resplits the arguments, because the three-way split left PASSWORD,
                // MCC and MODELS together in w[2]; for "merchant PHONE pw 9998 I21B,MF60", a
                // becomes [PHONE, pw, 9998, I21B,MF60].
                String[] a = (w[1] + (w.length > 2 ? " " + w[2] : "")).split("\\s+");
                // With no password given, the merchant is registered with an empty one.
                String pwd = a.length > 1 ? a[1] : "";
                // The ledger receives the password as Md5Utils.toHexString renders it, not as
                // plain text.
                String hashed = com.jalsafen.utils.client.api.Md5Utils.toHexString(pwd);
                ledger.getClass().getMethod("register", String.class, String.class).invoke(ledger, a[0], hashed);
                Object user = ledger.getClass().getMethod("user", String.class).invoke(ledger, a[0]);
                // info is the user's own map, so the puts below change the registered merchant
                // directly.
                java.util.Map<String, String> info = (java.util.Map<String, String>) user.getClass().getField("info").get(user);
                // what its registration gave it (as RegisterStepOne/Two send them): phone, shop name, holder, ID, settlement card
                info.put("pn", a[0]);
                info.put("cn", "张三商行");
                info.put("IDUN", "张三");
                info.put("IDN", "11010519491231002X");
                info.put("IDA", "北京市朝阳区建国路1号");
                info.put("bcn", "6222020200112233446");
                info.put("bc", "0102");
                // mc and ptl are written only when given; MODELS can only follow MCC, so without
                // MCC neither is set.
                if (a.length > 2) {
                    info.put("mc", a[2]);
                    if (a.length > 3) {
                        info.put("ptl", a[3]);
                    }
                }
                return true;
            }
            case "expire": {
                Object paths = Class.forName("com.jalsafen.stubserver.MerchantPaths").getMethod("of", server.getClass()).invoke(null, server);
                // Only the first word after expire is used as the phone number.
                paths.getClass().getMethod("expire", String.class).invoke(paths, w[1].trim());
                return true;
            }
            case "bt": {
                // Without ADDRESS, every bt device gets the same default address.
                BluetoothDevice d = ShadowBluetoothDevice.newInstance(w.length > 2 ? w[2] : "00:11:22:33:44:55");
                // The name goes on the device's shadow; when ShadowSppBluetoothDevice is that
                // shadow, it also records the name for the address, where sockets look it up.
                Shadows.shadowOf(d).setName(w[1]);
                // Only noted here; tick announces the device once the app runs a discovery.
                inRange.add(d);
                return true;
            }
            case "plug":
            case "unplug": {
                boolean in = "plug".equals(w[0]);
                Intent i = new Intent(Intent.ACTION_HEADSET_PLUG);
                // state and microphone are both 1 for plug and both 0 for unplug, so plug reports
                // a headset with a microphone line.
                i.putExtra("state", in ? 1 : 0);
                i.putExtra("microphone", in ? 1 : 0);
                i.putExtra("name", "Headset");
                // Sticky, so a receiver the app registers later still gets the latest plug state
                // at registration.
                RuntimeEnvironment.getApplication().sendStickyBroadcast(i);
                return true;
            }
            case "boot": {
                android.app.Application app = RuntimeEnvironment.getApplication();
                int port = (Integer) server.getClass().getMethod("pushPort").invoke(server);
                // Both preference files are committed before the boot broadcast, so whatever the
                // boot receivers start already reads the push address and user; the port is the
                // one the back end reports for its push socket.
                app.getSharedPreferences("ipconfig", 0).edit().putString("socketip", "127.0.0.1").putInt("socketport", port).commit();
                app.getSharedPreferences("TockenID", 0).edit().putString("username", w[1].trim()).commit();
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                // Runs the boot receivers now, so the services they start are queued before the
                // service step drains them.
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                // Reenters step with a bare service word, which runs exactly the services queued
                // so far.
                step(new String[] { "service" }, server);
                // then the phone's network comes up
                app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
                return true;
            }
            case "service": {
                android.app.Application app = RuntimeEnvironment.getApplication();
                if (w.length > 1) {
                    // The named service is queued first; the loop below then runs it together with
                    // anything already queued.
                    app.startService(new Intent(app, Class.forName(w[1].trim())));
                }
                // Drains the queue of started services; a service that starts another while it
                // runs adds to the queue, and a later turn of this loop runs it.
                for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
                    Class<?> c = Class.forName(i.getComponent().getClassName());
                    System.out.println("(service " + c.getSimpleName() + " runs)");
                    // An IntentService has its intent handled synchronously on this thread; any
                    // other service gets onStartCommand with flags 0 and the next start id.
                    if (android.app.IntentService.class.isAssignableFrom(c)) {
                        org.robolectric.Robolectric.buildIntentService((Class<android.app.IntentService>) c, i).create().handleIntent();
                    } else {
                        org.robolectric.Robolectric.buildService((Class<android.app.Service>) c, i).create().startCommand(0, ++startId);
                    }
                }
                return true;
            }
            case "push": {
                Object push = server.getClass().getMethod("push").invoke(server);
                // Without TEXT, an empty message is sent.
                push.getClass().getMethod("send", String.class, String.class).invoke(push, w[1], w.length > 2 ? w[2] : "");
                return true;
            }
            case "notification": {
                android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                        .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                List<android.app.Notification> all = Shadows.shadowOf(nm).getAllNotifications();
                if (all.isEmpty()) {
                    System.out.println("(no notification)");
                } else {
                    // The last entry of the list is taken as the newest notification.
                    android.app.Notification n = all.get(all.size() - 1);
                    System.out.println("(notification: " + Shadows.shadowOf(n).getContentText() + ")");
                    // Sends the notification's content intent as a tap would; Launch picks up what
                    // it starts on its next settle and followStarted.
                    n.contentIntent.send();
                }
                return true;
            }
            default:
                // Unknown words go back to Launch, which prints them as an unknown step.
                return false;
        }
    }

    /** While the app discovers, each device in range is found once; a new discovery finds them again. */
    void tick() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Compares with the state last announced, so each change is broadcast once; with no
        // default adapter, nothing is broadcast.
        if (adapter != null && adapter.getState() != adapterState) {
            // the app switched Bluetooth on or off: Android tells it so
            Intent changed = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The previous state is put before adapterState is overwritten; swapping the two lines
            // would report the new state as both.
            changed.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, adapterState);
            adapterState = adapter.getState();
            changed.putExtra(BluetoothAdapter.EXTRA_STATE, adapterState);
            RuntimeEnvironment.getApplication().sendBroadcast(changed);
        }
        if (adapter == null || !adapter.isDiscovering()) {
            // Forgetting what was announced once discovery stops lets the next discovery find
            // every device again.
            announced.clear();
            return;
        }
        for (BluetoothDevice d : inRange) {
            // Each device is announced at most once per discovery, however many ticks the
            // discovery spans.
            if (!announced.contains(d)) {
                announced.add(d);
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                // The device object itself travels in the intent, so the app's receiver gets the
                // same instance bt created.
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, d);
                RuntimeEnvironment.getApplication().sendBroadcast(found);
            }
        }
    }
}

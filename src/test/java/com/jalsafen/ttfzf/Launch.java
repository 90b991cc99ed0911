package com.jalsafen.ttfzf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start: runs the app under Robolectric as a user would. It starts the stand-in back end on
 * loopback and points the app at it, creates UIAppStart, follows every activity the app starts
 * and prints each screen it reaches (the activity, then each visible view: id name, type,
 * text). With -Dsteps=FILE it plays a user's hands, one step a line, and prints the screen after
 * each:
 * <pre>
 *   click ID          taps the view with this id (a group without a click listener: its first child with one,
 *                     e.g. the ad banner's image); with no such view and no dialog open, taps the button of
 *                     this code on the web page shown (its JS bridge "android")
 *   type ID TEXT      puts TEXT into the EditText with this id (which gets the focus)
 *   select ID N       picks item N (from 0) of the spinner or list with this id (a list's tap), or of
 *                     the suggestions an auto-complete field shows
 *   back              presses Back (the key, as the phone delivers it; an open popup window or dialog closes first)
 *   card TRACK2 PIN [ICHEX]   the card the stand-in readers present next
 *   sms ID            types what the newest text message from the stand-in back end gives (the
 *                     code or password after its last "为") into the EditText with this id
 *   wait              lets a few seconds of app time pass
 *   location LAT LON  the phone's location from now on (the run starts at 31.2304, 121.4737)
 *   bt NAME ADDRESS   a Bluetooth reader in range (found when the app discovers)
 *   plug / unplug     a reader in the headset jack, or pulled out
 *   nfc [N]           holds the presented card to the phone (taken away after N commands)
 *   scan TEXT         shows a QR code holding TEXT to the screen's camera
 *   alert TEXT        the script of the web page shown calls alert(TEXT) (how pages pass data to the app)
 *   sign ID           six strokes with a finger across the signature pad with this id, through its middle
 *   open CLASS [KEY=N ...]  starts the app's screen CLASS from the current one, with these extras (for
 *                     a screen no button leads to, e.g. com.jalsafen.zyt.ui.UIHqbProtocol): N up to 9 digits an
 *                     int, "TEXT" (or any other value) a string, [A,B] a list of strings; a bare "orders": the
 *                     day's orders the order list screen shown holds, as Payment takes them
 *   void N            taps the void button of the order list's row N (hidden in the first commit)
 *   jpush notification|message EXTRAS TEXT   JPush delivers a notification (shown; its tap opens it) or a custom
 *                     message with these extras (a JSON object, e.g. {"msgGroup":"TTF_JS"}) as its SDK does
 * </pre>
 * The run grants the app its location, phone-state, storage and camera permissions; a photo the
 * app asks the camera for is taken at once (a plain picture).
 * With a dialog open over the screen, a step with a view id reaches only the dialog's views; a view that is
 * there but not shown is still reached, and the step's line says "(hidden)". The phone has a storage card.
 * Lines starting with # are comments. When the app ends its process (System.exit, as logging out does),
 * the run says so and the user opens the app again from UIAppStart.
 * Run: mvn -q test -Dtest=Launch [-Dsteps=FILE]
 */
@RunWith(Launch.Host.class)
public class Launch {
    /**
     * Robolectric, measuring text as a phone does where the host has Robolectric's native graphics
     * (Linux and macOS on x86-64, macOS on Arm); a signing box (ElecSign) checks that strokes cross its hint text.
     */
    public static class Host extends RobolectricTestRunner {
        static {
            String os = System.getProperty("os.name", "").toLowerCase(), arch = System.getProperty("os.arch", "");
            boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
            if (System.getProperty("robolectric.graphicsMode") == null && ((os.contains("linux") && x64) || os.contains("mac"))) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Host(Class<?> testClass) throws org.junit.runners.model.InitializationError {
            super(testClass);
        }
    }

    private static final String START = "com.jalsafen.zyt.ui.UIAppStart";
    private final PrintStream out = System.out;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Object server;
    private android.widget.Toast lastToast;
    private final HostEvents host = new HostEvents();
    private volatile boolean exited;

    @Test
    public void run() throws Exception {
        server = startServer();
        // animation frames run as app time passes, not on their own (a screen that animates without end would never let
        // the looper go idle)
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        setLocation(31.2304, 121.4737);
        // the phone's storage card is in (UIAppStart and ImageFileCache check it)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        com.jalsafen.stub.NfcTap.phoneHasNfc(RuntimeEnvironment.getApplication());
        trapExit();
        follow(Robolectric.buildActivity(activityClass(START)).setup());
        String steps = System.getProperty("steps");
        if (steps != null && !steps.isEmpty()) {
            try (BufferedReader in = new BufferedReader(new FileReader(steps))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    out.println();
                    out.println("> " + line + (hidden(line) ? "  (hidden)" : ""));
                    try {
                        step(line);
                        settle();
                    } catch (RuntimeException e) {
                        if (!exited) {
                            throw e;
                        }
                    }
                    if (exited) {
                        reopen();
                    } else if (!followStarted()) {
                        print();
                    }
                }
            }
        }
    }

    /** System.exit from the app ends no JVM: it is noted (and the call stopped) so the run can open the app again. */
    @SuppressWarnings("removal")
    private void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exited = true;
                throw new SecurityException("the app ended its process");
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
    }

    /** After the app ended its process: its screens are gone; the user opens it again. */
    private void reopen() throws ClassNotFoundException {
        out.println("(the app ended its process; the user opens it again)");
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.pop();
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished and destroyed by the app before it ended
            }
        }
        exited = false;
        follow(Robolectric.buildActivity(activityClass(START)).setup());
    }

    @After
    @SuppressWarnings("removal")
    public void stopServer() throws Exception {
        System.setSecurityManager(null);
        if (server != null) {
            server.getClass().getMethod("stop").invoke(server);
        }
    }

    /** StubServer.start() and pointAppHere(), when the stand-in back end is in the build. */
    private Object startServer() throws Exception {
        Class<?> c;
        try {
            c = Class.forName("com.jalsafen.stubserver.StubServer");
        } catch (ClassNotFoundException e) {
            out.println("(no stand-in back end in the build: requests fail)");
            com.jalsafen.utils.http.HttpUtil.serverBase = "http://127.0.0.1:9";
            return null;
        }
        Object s = c.getMethod("start").invoke(null);
        c.getMethod("pointAppHere").invoke(s);
        out.println("stand-in back end at " + c.getMethod("httpBase").invoke(s));
        return s;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(name);
    }

    private Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private void follow(ActivityController<? extends Activity> controller) {
        show(controller);
        settle();
        followStarted();
    }

    /** A screen just created: what it shows before any delayed work of the app runs. */
    private void show(ActivityController<? extends Activity> controller) {
        stack.push(controller);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        print();
    }

    /**
     * Opens each activity the current one (or the application) started, and drops finished ones;
     * true when it printed a screen.
     */
    private boolean followStarted() {
        boolean printed = false;
        for (int guard = 0; guard < 20; guard++) {
            Activity a = current();
            Intent next = a == null ? null : Shadows.shadowOf(a).getNextStartedActivity();
            if (next == null) {
                next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next == null) {
                if (a != null && a.isFinishing()) {
                    ActivityController<? extends Activity> done = stack.pop();
                    int resultCode = Shadows.shadowOf(done.get()).getResultCode();
                    Intent result = Shadows.shadowOf(done.get()).getResultIntent();
                    done.pause().stop().destroy();
                    if (!stack.isEmpty()) {
                        try {
                            Shadows.shadowOf(asker(stack.peek().get())).receiveResult(done.getIntent(), resultCode, result);
                        } catch (RuntimeException notForResult) {
                            // the screen was not started for a result
                        }
                        stack.peek().resume();
                        settle();
                        print();
                        printed = true;
                    }
                    continue;
                }
                return printed;
            }
            if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()) && a != null) {
                takePhoto(a, next);
                continue;
            }
            if (next.getComponent() == null) {
                out.println("(starts " + next + ": not an app screen)");
                continue;
            }
            Class<? extends Activity> cls;
            try {
                cls = activityClass(next.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                out.println("(starts " + next.getComponent().getClassName() + ": not in the build)");
                continue;
            }
            if (a != null && !a.isFinishing()) {
                stack.peek().pause().stop();
            } else if (a != null) {
                stack.pop().pause().stop().destroy();
            }
            show(Robolectric.buildActivity(cls, next).setup());
            printed = true;
            settle();
        }
        return printed;
    }

    /** The screen a result goes to: on a tab screen (TabActivity), the shown tab's screen, which asked for it. */
    private static Activity asker(Activity a) {
        if (a instanceof android.app.TabActivity) {
            TabHost tabs = ((android.app.TabActivity) a).getTabHost();
            Object shadow = org.robolectric.shadow.api.Shadow.extract(tabs);
            if (shadow instanceof com.jalsafen.stub.ShadowEmbeddingTabHost
                    && ((com.jalsafen.stub.ShadowEmbeddingTabHost) shadow).activityOf(tabs.getCurrentTabTag()) != null) {
                return ((com.jalsafen.stub.ShadowEmbeddingTabHost) shadow).activityOf(tabs.getCurrentTabTag());
            }
        }
        return a;
    }

    /** Lets the app's threads and the main looper run until they are quiet (app time moves on). */
    private void settle() {
        for (int i = 0; i < 40; i++) {
            host.tick();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        Activity a = current();
        switch (w[0]) {
            case "click": {
                View v = find(w[1]);
                if (v == null && dialog() == null && tapPage(w[1])) {
                    break;
                }
                if (v == null) {
                    out.println("(no view " + w[1] + ")");
                } else {
                    tappable(v).performClick();
                }
                break;
            }
            case "type": {
                View v = find(w[1]);
                if (v instanceof EditText) {
                    v.requestFocus();
                    if (a != null) {
                        Shadows.shadowOf(a).setCurrentFocus(v);
                    }
                    ((EditText) v).setText(w.length > 2 ? w[2] : "");
                } else {
                    out.println("(no text field " + w[1] + ")");
                }
                break;
            }
            case "back":
                Dialog d = dialog();
                if (popup() != null) {
                    popup().dismiss();
                } else if (d != null) {
                    d.onBackPressed();
                } else if (a != null) {
                    // the Back key, delivered as the phone does (screens that watch the key see it)
                    a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                    a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                }
                break;
            case "card": {
                String[] c = line.split("\\s+");
                com.jalsafen.stub.CardHolder.present(c[1], c.length > 2 ? c[2] : "", c.length > 3 ? c[3] : null);
                break;
            }
            case "nfc":
                com.jalsafen.stub.NfcTap.tap(a, w.length > 1 ? Integer.parseInt(w[1]) : -1);
                break;
            case "scan":
                try {
                    if (!com.jalsafen.stub.CameraScene.show(a, w.length > 1 ? line.substring(5).trim() : "")) {
                        out.println("(no camera open)");
                    }
                } catch (Exception e) {
                    out.println("(scan failed: " + e + ")");
                }
                break;
            case "select": {
                View v = find(w[1]);
                int n = w.length > 2 ? Integer.parseInt(w[2].trim()) : 0;
                if (v instanceof android.widget.Spinner) {
                    ((android.widget.Spinner) v).setSelection(n);
                } else if (v instanceof android.widget.AutoCompleteTextView) {
                    android.widget.AutoCompleteTextView t = (android.widget.AutoCompleteTextView) v;
                    t.requestFocus();
                    t.showDropDown();
                    settle();
                    try {
                        java.lang.reflect.Method pick = android.widget.AutoCompleteTextView.class.getDeclaredMethod(
                                "performCompletion", View.class, int.class, long.class);
                        pick.setAccessible(true);
                        pick.invoke(t, null, n, (long) n);
                    } catch (ReflectiveOperationException e) {
                        out.println("(no suggestion " + n + " in " + w[1] + ")");
                    }
                } else if (v instanceof android.widget.AdapterView && n >= ((android.widget.AdapterView<?>) v).getCount()) {
                    out.println("(no item " + n + " in " + w[1] + ")");
                } else if (v instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
                    View row = list.getChildAt(n - list.getFirstVisiblePosition());
                    list.performItemClick(row, n, list.getItemIdAtPosition(n));
                } else {
                    out.println("(no list " + w[1] + ")");
                }
                break;
            }
            case "sms": {
                View v = find(w[1]);
                String text = lastSms();
                if (v instanceof EditText && text != null) {
                    ((EditText) v).setText(text.substring(text.lastIndexOf('为') + 1));
                } else {
                    out.println("(no text field " + w[1] + " or no text message)");
                }
                break;
            }
            case "sign": {
                View v = find(w[1]);
                if (v == null) {
                    out.println("(no view " + w[1] + ")");
                    break;
                }
                sign(v);
                break;
            }
            case "alert": {
                WebView page = a == null ? null : webView(a.getWindow().getDecorView());
                android.webkit.WebChromeClient chrome = page == null ? null : Shadows.shadowOf(page).getWebChromeClient();
                if (chrome == null) {
                    out.println("(no web page with a script host)");
                    break;
                }
                Class<?> rr = Class.forName("android.webkit.JsResult$ResultReceiver");
                Object receiver = java.lang.reflect.Proxy.newProxyInstance(rr.getClassLoader(), new Class<?>[] { rr }, (p, m, args) -> null);
                chrome.onJsAlert(page, page.getUrl(), line.substring(5).trim(),
                        (android.webkit.JsResult) android.webkit.JsResult.class.getConstructor(rr).newInstance(receiver));
                break;
            }
            case "location":
                setLocation(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                break;
            case "open": {
                Intent i = new Intent(a, activityClass(w[1]));
                for (String extra : w.length > 2 ? w[2].split("\\s+") : new String[0]) {
                    String[] kv = extra.split("=", 2);
                    if (kv.length == 1 && kv[0].equals("orders")) {
                        i.putExtra("orders", daysOrders(a));
                    } else if (kv[1].startsWith("[")) {
                        i.putStringArrayListExtra(kv[0], new ArrayList<>(java.util.Arrays.asList(kv[1].replaceAll("[\\[\\]]", "").split(","))));
                    } else if (kv[1].matches("-?\\d{1,9}")) {
                        i.putExtra(kv[0], Integer.parseInt(kv[1]));
                    } else {
                        i.putExtra(kv[0], kv[1].replace("\"", ""));
                    }
                }
                a.startActivity(i);
                break;
            }
            case "void": {
                // the void button of the order list's row N (R.id.delete, hidden in every status in the first commit)
                View v = find("order_list");
                if (!(v instanceof android.widget.ListView)) {
                    out.println("(no order list)");
                    break;
                }
                android.widget.ListView list = (android.widget.ListView) v;
                int n = Integer.parseInt(w[1].trim());
                View row = list.getChildAt(n - list.getFirstVisiblePosition());
                if (row == null) {
                    row = list.getAdapter().getView(n, null, list);
                }
                row.findViewById(a.getResources().getIdentifier("delete", "id", a.getPackageName())).performClick();
                break;
            }
            case "jpush":
                jpush(w[1], w.length > 2 ? w[2] : "{}");
                break;
            case "wait":
                for (int i = 0; i < 4; i++) {
                    settle();
                }
                break;
            default:
                if (!host.step(w, server)) {
                    out.println("(unknown step: " + line + ")");
                }
        }
    }

    /**
     * JPush delivers to the app as its SDK does, by a broadcast to the app's package with the push's extras (EXTRAS,
     * a JSON object): a custom message (MESSAGE_RECEIVED), or a notification that the SDK shows (NOTIFICATION_RECEIVED)
     * and whose tap it broadcasts as NOTIFICATION_OPENED.
     */
    private void jpush(String kind, String rest) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[] r = rest.trim().split("\\s+", 2);
        String text = r.length > 1 ? r[1] : "";
        int id = (int) (System.currentTimeMillis() % 100000);
        Intent in = new Intent().addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra(cn.jpush.android.api.JPushInterface.EXTRA_EXTRA, r[0])
                .putExtra(cn.jpush.android.api.JPushInterface.EXTRA_MSG_ID, String.valueOf(id));
        if ("message".equals(kind)) {
            app.sendBroadcast(in.setAction(cn.jpush.android.api.JPushInterface.ACTION_MESSAGE_RECEIVED)
                    .putExtra(cn.jpush.android.api.JPushInterface.EXTRA_MESSAGE, text));
            return;
        }
        in.putExtra(cn.jpush.android.api.JPushInterface.EXTRA_NOTIFICATION_TITLE, text)
                .putExtra(cn.jpush.android.api.JPushInterface.EXTRA_NOTIFICATION_ID, id);
        android.app.PendingIntent open = android.app.PendingIntent.getBroadcast(app, id,
                new Intent(in).setAction(cn.jpush.android.api.JPushInterface.ACTION_NOTIFICATION_OPENED),
                android.app.PendingIntent.FLAG_IMMUTABLE);
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        nm.createNotificationChannel(new android.app.NotificationChannel("jpush", "推送", android.app.NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(id, new android.app.Notification.Builder(app, "jpush").setSmallIcon(R.drawable.app_icon_small)
                .setContentTitle(app.getString(R.string.app_name)).setContentText(text).setContentIntent(open)
                .setAutoCancel(true).build());
        app.sendBroadcast(in.setAction(cn.jpush.android.api.JPushInterface.ACTION_NOTIFICATION_RECEIVED));
    }

    /** Signs on the signature pad v: it is drawn once (a pad sets up its canvas then), then six strokes through its middle. */
    public static void sign(View v) {
        float width = v.getWidth(), height = v.getHeight();
        v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap((int) width, (int) height, android.graphics.Bitmap.Config.ARGB_8888)));
        for (int s = 0; s < 6; s++) {
            float y = height / 2 - 1 + s * height / 16;
            long t = android.os.SystemClock.uptimeMillis();
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, width * 0.05f, y, 0));
            for (int k = 1; k <= 10; k++) {
                v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + k, android.view.MotionEvent.ACTION_MOVE, width * (0.05f + 0.09f * k), y + (k % 2) * 3, 0));
            }
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 11, android.view.MotionEvent.ACTION_UP, width * 0.95f, y, 0));
        }
    }

    /**
     * The day's orders that the order list screen shown holds (its count, sum and rows), handed on as the
     * settlement screen (Payment) takes them: an OrderSettleListBean.
     */
    public static com.jalsafen.utils.client.bean.OrderSettleListBean daysOrders(Activity a) throws ReflectiveOperationException {
        java.lang.reflect.Field f = Class.forName("com.jalsafen.zyt.ui.common.OrderScreen").getDeclaredField("orderListBean");
        f.setAccessible(true);
        com.jalsafen.utils.client.bean.OrderListBean shown = (com.jalsafen.utils.client.bean.OrderListBean) f.get(a);
        com.jalsafen.utils.client.bean.OrderSettleListBean orders = new com.jalsafen.utils.client.bean.OrderSettleListBean();
        orders.waitSettleCount = shown.todayCount;
        orders.watiSettleSum = shown.todaySum;
        orders.orderList = shown.orderList;
        return orders;
    }

    /**
     * The camera: writes a photo (a plain picture) where the request's EXTRA_OUTPUT points (a file
     * URI or one of the app's FileProvider's external/files/cache paths) and answers RESULT_OK.
     */
    private void takePhoto(Activity a, Intent request) {
        android.net.Uri target = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        java.io.File file = null;
        if (target != null && "file".equals(target.getScheme())) {
            file = new java.io.File(target.getPath());
        } else if (target != null && target.getPathSegments().size() > 1) {
            List<String> seg = target.getPathSegments();
            java.io.File root = "files".equals(seg.get(0)) ? a.getFilesDir()
                    : "cache".equals(seg.get(0)) ? a.getCacheDir() : android.os.Environment.getExternalStorageDirectory();
            file = new java.io.File(root, String.join("/", seg.subList(1, seg.size())));
        }
        int result = Activity.RESULT_CANCELED;
        if (file != null) {
            file.getParentFile().mkdirs();
            android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
            photo.eraseColor(0xFF3A7BD5);
            try (java.io.FileOutputStream o = new java.io.FileOutputStream(file)) {
                photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o);
                result = Activity.RESULT_OK;
            } catch (IOException e) {
                out.println("(camera could not write " + file + ")");
            }
        }
        out.println("(camera: photo " + (result == Activity.RESULT_OK ? "taken into " + file : "not taken") + ")");
        Shadows.shadowOf(a).receiveResult(request, result, new Intent());
    }

    /** v, or (a group with no click listener, e.g. an ad banner) its first visible descendant that has one. */
    private static View tappable(View v) {
        if (v.hasOnClickListeners() || !(v instanceof ViewGroup)) {
            return v;
        }
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = ((ViewGroup) v).getChildAt(i);
            View t = c.getVisibility() == View.VISIBLE ? tappable(c) : null;
            if (t != null && t.hasOnClickListeners()) {
                return t;
            }
        }
        return v;
    }

    /** The newest text message the stand-in back end sent, or null. */
    private String lastSms() {
        try {
            Object paths = Class.forName("com.jalsafen.stubserver.MerchantPaths").getMethod("of", server.getClass()).invoke(null, server);
            List<?> box = (List<?>) paths.getClass().getField("smsOutbox").get(paths);
            return box.isEmpty() ? null : String.valueOf(box.get(box.size() - 1));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Calls firstAction(code, "") on the JS bridge of the web page shown, as the page's button does. */
    private boolean tapPage(String code) {
        Activity a = current();
        WebView page = a == null ? null : webView(a.getWindow().getDecorView());
        Object bridge = page == null ? null : Shadows.shadowOf(page).getJavascriptInterface("android");
        if (bridge == null) {
            return false;
        }
        try {
            bridge.getClass().getMethod("firstAction", String.class, String.class).invoke(bridge, code, "");
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static WebView webView(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    private static void setLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setTime(System.currentTimeMillis());
            Shadows.shadowOf(lm).simulateLocation(l);
        }
    }

    /** The view with this id name: in the dialog shown, else in the current screen. */
    private View find(String idName) {
        Activity a = current();
        if (a == null) {
            return null;
        }
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        if (id == 0) {
            id = a.getResources().getIdentifier(idName, "id", "android"); // a dialog's button1 (OK) / button2
        }
        if (id == 0) {
            return null;
        }
        if (dialog() != null) {
            return dialog().findViewById(id); // a dialog open: the finger reaches only the dialog
        }
        android.widget.PopupWindow pop = popup();
        if (pop != null && pop.getContentView().findViewById(id) != null) {
            return pop.getContentView().findViewById(id);
        }
        return a.findViewById(id);
    }

    /** The popup window the app shows now over the current screen (a share panel), or null. */
    private android.widget.PopupWindow popup() {
        android.widget.PopupWindow p = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() && p.getContentView() != null && onTop(p.getContentView().getContext()) ? p : null;
    }

    /** The dialog open over the current screen, or null (one a screen behind it left open is not seen). */
    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.getWindow() != null && onTop(d.getContext()) ? d : null;
    }

    /** Whether a window of this context is over the current screen: its screen (or shown tab) is the current one. */
    private boolean onTop(Context c) {
        while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper && ((android.content.ContextWrapper) c).getBaseContext() != c) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        Activity a = current();
        return !(c instanceof Activity) || a == null || c == a || c == asker(a);
    }

    /** Whether the view that a step with a view id acts on is there but not shown (a user could not reach it). */
    private boolean hidden(String line) {
        String[] w = line.split("\\s+", 3);
        View v = w.length > 1 && w[0].matches("click|type|select|sms|sign") ? find(w[1]) : null;
        return v != null && !v.isShown();
    }

    private void print() {
        Activity a = current();
        if (a == null) {
            out.println("(no screen)");
            return;
        }
        out.println("=== " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
        List<String> lines = new ArrayList<>();
        dump(a.getWindow().getDecorView(), lines, "  ");
        if (lines.isEmpty()) {
            lines.add("  (no view with an id or a text)");
        }
        for (String l : lines) {
            out.println(l);
        }
        Dialog d = dialog();
        if (d != null) {
            out.println("  --- dialog");
            lines.clear();
            dump(d.getWindow().getDecorView(), lines, "    ");
            for (String l : lines) {
                out.println(l);
            }
        }
        if (popup() != null) {
            out.println("  --- popup");
            lines.clear();
            dump(popup().getContentView(), lines, "    ");
            for (String l : lines) {
                out.println(l);
            }
        }
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        lastToast = toast;
    }

    /** Each visible view with an id (or text): id name, type, text. */
    private static void dump(View v, List<String> lines, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = null;
        if (v.getId() != View.NO_ID) {
            try {
                if ((v.getId() >>> 24) == 0x7f) {
                    name = v.getResources().getResourceEntryName(v.getId());
                }
            } catch (RuntimeException e) {
                name = null;
            }
        }
        String text = null;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            text = t == null ? "" : t.toString();
            if (v instanceof EditText && text.isEmpty() && ((EditText) v).getHint() != null) {
                text = "(hint) " + ((EditText) v).getHint();
            }
        } else if (v instanceof WebView) {
            text = "(page) " + Shadows.shadowOf((WebView) v).getLastLoadedUrl();
        } else if (v instanceof ImageView && v.getContentDescription() != null) {
            text = "(image) " + v.getContentDescription();
        }
        if (name != null || (text != null && !text.isEmpty())) {
            StringBuilder sb = new StringBuilder(indent);
            sb.append(name == null ? "-" : name).append("  ").append(v.getClass().getSimpleName());
            if (text != null) {
                sb.append("  \"").append(text.replace("\n", "\\n")).append('"');
            }
            if (v instanceof Checkable) {
                sb.append(((Checkable) v).isChecked() ? "  [x]" : "  [ ]");
            }
            if (!v.isEnabled()) {
                sb.append("  (disabled)");
            }
            lines.add(sb.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), lines, indent);
            }
        }
    }
}

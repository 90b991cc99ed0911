/*
 * Sets up and walks the app for the reader tests. The constructor starts a StubServer, registers
 * and logs in a merchant, and copies the session into AppContext. start builds a screen, settle
 * runs the looper and background work, and follow starts the activity the current screen last
 * asked for. current is the state these share: start sets it, follow reads from it, and
 * answerHolderCheck or a test moves it back when a result must return to an earlier screen. The
 * job helpers chain these calls, while textedCode and lastTxn read the server's records.
 */
package com.jalsafen.zyt.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.stubserver.StubServer;
import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.device.DeviceModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Test support for the card reader jobs: the stand-in server with a merchant logged in (as UILogin
 * leaves the app), and a way to follow the screens the app starts.
 */
final class ReaderRun {
    final StubServer server;
    final Ledger.Session session;
    /**
     * The screen whose started intents follow reads; every start sets it.
     */
    Activity current;
    /** A Bluetooth reader switched on nearby, for readers found by the phone's discovery. */
    android.bluetooth.BluetoothDevice inRange;

    /**
     * user is both the merchant's name and the device UID. The password is always abc12345.
     */
    ReaderRun(String user) {
        // frames come as time passes (a screen's looping animation would otherwise keep the looper busy)
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // The server is started and the app pointed at it before anything logs in.
        server = StubServer.start();
        server.pointAppHere();
        server.ledger().register(user, "abc12345");
        session = server.ledger().login(user, "abc12345");
        android.content.Context c = RuntimeEnvironment.getApplication();
        // The session's keys and operator code go into AppContext, so the app works as this
        // merchant without going through the login screen.
        AppContext.setLoginKey(c, session.loginKey);
        AppContext.setMacKey(c, session.macKey);
        AppContext.setOperatorCode(c, session.operatorCode);
        AppContext.setUserName(c, user);
        AppContext.setDeviceUid(c, user);
        AppContext.setTfjDeviceUid(c, "866123456789012"); // the phone's fingerprint, as UIAppStart keeps it
        AppContext.setLoginState(c, true);
        AppContext.saveLocation(c, "T31.23040|121.47370"); // as ConsumeScreen leaves it
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() creates, starts and resumes the activity. current is set before settle, so
        // anything it starts meanwhile is followed from it.
        ActivityController<T> ctl = Robolectric.buildActivity(type, intent).setup();
        current = ctl.get();
        settle();
        return ctl.get();
    }

    /** Runs the main looper and lets background work finish, a few rounds. */
    void settle() {
        // Runs 30 rounds. Each round runs the due main-looper tasks, sleeps 30 ms of real time for
        // background threads, then moves the looper clock 300 ms. In all, that is about 0.9 s of
        // real time and 9 s of looper time.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // An interrupt ends the rounds early without rethrowing.
                return;
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** Starts the activity that current started last, if any; returns it. */
    Activity follow() {
        // getNextStartedActivity takes the intent off the queue, so each started intent is
        // followed once.
        Intent next = Shadows.shadowOf(current).getNextStartedActivity();
        while (next != null && next.getComponent() == null) { // e.g. asking to switch Bluetooth on
            next = Shadows.shadowOf(current).getNextStartedActivity();
        }
        // Returns null when nothing was started, for example after a refused sale.
        if (next == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return start(type, next);
        } catch (ClassNotFoundException e) {
            // A started class that cannot be loaded fails the test.
            throw new IllegalStateException(e);
        }
    }

    /** The reader's search screen: search, pick the first reader found; returns the screen it opens next. */
    Activity searchAndConnect(Class<? extends Activity> searchType, DeviceModel model) {
        Activity search = start(searchType, new Intent());
        // The model is set before the search starts.
        AppContext.switchDevice(search, model);
        search.findViewById(R.id.choose_blue_start).performClick();
        settle();
        if (inRange != null) { // a reader the phone's own Bluetooth discovery finds
            Intent found = new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND);
            found.putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, inRange);
            RuntimeEnvironment.getApplication().sendBroadcast(found);
            settle();
        }
        ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
        // Picks the first row, so the list must show at least one reader by now.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        // Starts whatever the pick opened, such as the initialisation screen.
        Activity next = follow();
        settle();
        return next;
    }

    /**
     * The repayment through the connected reader: the credit card 6225880123456789017 as CCPBMain's row
     * leaves it, the amount typed on CCPBInputAmount, then the reader's swipe screen; returns the trading screen.
     */
    Activity repay(String amount) {
        server.ledger().card("6225880123456789017", null).credit = true; // added for repayment (bankCardNoCheck)
        // CCPBInputAmount reads the card and the bank from these flags when it is created.
        AppContext.deviceStatusFlag = "6225880123456789017";
        AppContext.deviceModelFlag = "招商银行";
        Activity input = start(com.jalsafen.zyt.ui.common.CCPBInputAmount.class, new Intent());
        ((EditText) input.findViewById(R.id.ccpb_input_edit)).setText(amount);
        input.findViewById(R.id.amount_next).performClick();
        // Starts the swipe screen, which pinAndGoOn then takes on.
        follow();
        return pinAndGoOn();
    }

    /** The mobile recharge: this number and 50 yuan (the list's second amount), then the reader's swipe screen. */
    Activity recharge(String phone) {
        Activity screen = start(com.jalsafen.zyt.ui.common.MobileRechargeScreen.class, new Intent());
        ((EditText) screen.findViewById(R.id.phoneno_input_et)).setText(phone);
        ((android.widget.Spinner) screen.findViewById(R.id.cz_amount)).setSelection(1);
        screen.findViewById(R.id.next_bt).performClick();
        settle();
        follow();
        return pinAndGoOn();
    }

    /** On a swipe screen: the card's PIN typed into the app's own PIN dialog where it shows one (TY); returns the screen opened next. */
    Activity pinAndGoOn() {
        // Types only into the app's own PIN box. Where no such dialog shows, this just settles and
        // follows.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.findViewById(R.id.input_pwd_32) != null) {
            ((EditText) d.findViewById(R.id.input_pwd_32)).setText(com.jalsafen.stub.CardHolder.pin());
            d.findViewById(R.id.pwd_ok_btn_14).performClick();
        }
        settle();
        Activity next = follow();
        settle();
        return next;
    }

    /**
     * The holder's check (TransCardHolderVerify, current): these boxes filled and sent, its answer handed back to
     * the trading screen as onActivityResult has it; returns the screen that opens next.
     */
    Activity answerHolderCheck(Activity trading, int[] boxes, String... values) {
        Activity verify = current;
        // boxes and values pair by index, so values needs at least as many entries as boxes.
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) verify.findViewById(boxes[i])).setText(values[i]);
        }
        verify.findViewById(R.id.next_btn_121).performClick();
        // Hands the check's result code and intent to the trading screen as onActivityResult
        // receives them.
        Shadows.shadowOf(trading).receiveResult(verify.getIntent(), Shadows.shadowOf(verify).getResultCode(),
                Shadows.shadowOf(verify).getResultIntent());
        // current goes back to trading, so follow takes what it opens next.
        current = trading;
        settle();
        return follow();
    }

    /** The code in the newest text message the stand-in back end sent. */
    String textedCode() {
        java.util.List<String> texts = com.jalsafen.stubserver.MerchantPaths.of(server).smsOutbox;
        // The greedy .* drops all text up to and including the last 为, leaving the code at the
        // end. An empty outbox throws.
        return texts.get(texts.size() - 1).replaceAll(".*为", "");
    }

    /** The server's newest record for the logged-in merchant. */
    Ledger.Txn lastTxn() {
        java.util.List<Ledger.Txn> txns = server.ledger().txns(session.user);
        // The newest record is the last one; this throws if the merchant has none.
        return txns.get(txns.size() - 1);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void stop() {
        server.stop();
    }
}

/*
 * Stand-in for the dspread QPOS SDK's obfuscated service class com.dspread.xpos.a (a_2 here): a Bluetooth
 * QPOS reader that is found and connected, presents the card held by com.jalsafen.stub.CardHolder, keeps
 * the working keys the app loads into it and computes MACs and PIN blocks with them. It answers through
 * the listener the app registers (j), on the calling thread, or a moment later on its own (the id, the start of a trade, a MAC).
 */
package com.dspread.xpos;

import android.content.Context;

import com.jalsafen.stub.CardHolder;
import com.jalsafen.stub.PosCrypto;
import com.jalsafen.stub.PosMac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class a_2 {
    /** Link modes. */
    public enum c {
        BLUETOOTH_2Mode, AUDIO, USB
    }

    /** Texts the reader asks the app to show. */
    public enum e {
        INPUT_PIN_ING, MAG_TO_ICC_TRADE, PLEASE_WAIT, REMOVE_CARD, TRY_ANOTHER_INTERFACE, TRANSACTION_TERMINATED
    }

    /** What a card check found. */
    public enum g {
        NONE, ICC, NOT_ICC, MCR, BAD_SWIPE, NO_RESPONSE, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED, NO_UPDATE_WORK_KEY, LIFO
    }

    /** EMV steps. */
    public enum h {
        START
    }

    /** Errors. */
    public enum i {
        TIMEOUT, CMD_TIMEOUT, CMD_NOT_AVAILABLE, DEVICE_BUSY, DEVICE_RESET, UNKNOWN, INPUT_INVALID
    }

    /** Key presses the reader reports. */
    public enum k {
        CANCEL, CONFIRM
    }

    /** Transaction types. */
    public enum l {
        GOODS, INQUIRY, SERVICES, PAYMENT
    }

    /** Results of a step. */
    public enum m {
        UPDATE_SUCCESS, UPDATE_FAIL, APPROVED, DECLINED, TERMINATED, CANCEL
    }

    /** The reader's id as it answers getQposId. */
    public static final String POS_ID = "QPOS0000000000000001";
    /** Addresses of the readers that the phone's Bluetooth discovery found (switched on in range). */
    private static final java.util.Set<String> inRange = new java.util.HashSet<String>();

    private static a_2 instance;
    private static boolean connected;
    /**
     * The working keys sit in plain static fields and pinKey() and macKey() hand them out, whereas
     * a real reader keeps its keys inside the device, and no call reads them back.
     */
    private static byte[] masterKey;
    private static byte[] pinKey;
    private static byte[] macKey;
    private static String merchantId = "";
    private j listener;
    private String amount;
    private boolean panOnly;

    public static synchronized a_2 c(c mode) {
        if (instance == null) instance = new a_2();
        return instance;
    }

    /** Forgets keys, stored numbers and the link, as a reader fresh from the box. */
    public static synchronized void reset() {
        connected = false;
        masterKey = pinKey = macKey = null;
        merchantId = "";
    }

    public static byte[] pinKey() {
        return pinKey;
    }

    public static byte[] macKey() {
        return macKey;
    }

    /** Takes the app's context: from now on the readers the phone's discovery finds are in reach. */
    public void a(Context context) {
        context.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, android.content.Intent found) {
                android.bluetooth.BluetoothDevice d = found.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                if (d != null) {
                    synchronized (inRange) {
                        inRange.add(d.getAddress().toUpperCase());
                    }
                }
            }
        }, new android.content.IntentFilter(android.bluetooth.BluetoothDevice.ACTION_FOUND));
    }

    /** Registers the listener. */
    public void a(j l) {
        listener = l;
    }

    /** Connects to the reader at the address (one that discovery found). */
    public void a(boolean auto, int timeoutSec, String address) {
        boolean found;
        synchronized (inRange) {
            found = address != null && inRange.contains(address.toUpperCase());
        }
        if (found || "QPOS-STANDIN".equals(address)) {
            connected = true;
            if (listener != null) listener.e();
        } else if (listener != null) {
            listener.g();
        }
    }

    /** Disconnects. */
    public void l() {
        connected = false;
    }

    /** Closes the service (disconnecting). */
    public void close() {
        l();
    }

    /** Resets the reader's trade state: a trade started afterwards begins afresh. */
    public void s() {
        amount = null;
        panOnly = false;
    }

    /** getQposId: the id, the stored batch and trace numbers, and that PINs are typed on the reader. */
    public void o() {
        if (!connected) {
            listener.a(i.TIMEOUT);
            return;
        }
        Hashtable<String, String> t = new Hashtable<String, String>();
        t.put("posId", POS_ID);
        t.put("merchantId", merchantId);
        t.put("isKeyboard", "true");
        later(() -> listener.a(t));
    }

    /** Stores data (hex of the ASCII batch + trace numbers) in the reader. */
    public void c(String hex, int timeoutSec) {
        if (!connected) {
            listener.a(i.TIMEOUT);
            return;
        }
        String text = new String(CardHolder.hex(hex));
        merchantId = text.length() >= 12 ? text.substring(0, 12) : text;
        listener.b(true, new Hashtable<String, Object>());
    }

    /** Loads the master key (clear). */
    public void a(String key, String check, int keyIndex, int timeoutSec) {
        if (!connected) {
            listener.c(false);
            return;
        }
        masterKey = PosCrypto.keyFromHex(key);
        listener.c(true);
    }

    /** Loads the working keys (PIN, track, MAC), each encrypted under the master key. */
    public void a(String pik, String pikCheck, String trk, String trkCheck, String mak, String makCheck, int keyIndex, int timeoutSec) {
        if (!connected || masterKey == null) {
            listener.a(m.UPDATE_FAIL);
            return;
        }
        pinKey = PosCrypto.decryptKey(masterKey, PosCrypto.keyFromHex(pik));
        macKey = PosCrypto.decryptKey(masterKey, PosCrypto.keyFromHex(mak));
        listener.a(m.UPDATE_SUCCESS);
    }

    /** Prepares a card trade. */
    public void m() {
        panOnly = false;
    }

    /** doTrade: asks the app for the amount, then waits for the card. */
    public void c(int timeoutSec) {
        if (!connected) {
            listener.a(i.TIMEOUT);
            return;
        }
        later(() -> listener.b());
    }

    /** Sets the time; in card-number mode it then waits for a card and answers its number. */
    public void c(String time) {
        panOnly = true;
        waitCard();
    }

    /** The amount; the reader then waits for the card. */
    public void a(String amt, String cashback, String currency, l type) {
        amount = amt;
        listener.a();
        waitCard();
    }

    private void waitCard() {
        if (CardHolder.hasCard()) {
            answerCard();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + 60000L;
                while (!CardHolder.hasCard() && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                if (CardHolder.hasCard()) answerCard();
                else listener.a(i.CMD_TIMEOUT);
            }
        }.start();
    }

    private void answerCard() {
        if (panOnly) {
            listener.d(CardHolder.pan());
            return;
        }
        if (CardHolder.icData() != null) {
            listener.a(g.ICC, new Hashtable<String, String>());
            return;
        }
        Hashtable<String, String> t = new Hashtable<String, String>();
        t.put("encTrack2", encTrack2());
        t.put("pinBlock", pinBlockHex());
        t.put("expiryDate", CardHolder.expiry());
        listener.a(g.MCR, t);
    }

    private static String encTrack2() {
        return CardHolder.track2().replace('=', 'D') + "F";
    }

    private static String pinBlockHex() {
        if (CardHolder.pin() == null || CardHolder.pin().length() == 0 || pinKey == null) return "";
        return PosCrypto.hex(CardHolder.encryptedPinBlock(pinKey));
    }

    /** Starts the EMV application: asks the time, then whether the host is reachable. */
    public void b(h step) {
        listener.d();
    }

    /** The time the app sends. */
    public void e(String time) {
        listener.c();
    }

    /** Whether the host is reachable: the card then asks for online processing with its data. */
    public void f(boolean serverConnected) {
        if (serverConnected) listener.a(CardHolder.icData());
        else listener.a(i.TIMEOUT);
    }

    /** Chooses the EMV application. */
    public void e(int index) {
    }

    /** A PIN typed in the app (when the reader asks for one). */
    public void f(String pin) {
    }

    /** Reads the card data out of the online request. */
    public Hashtable<String, String> g(String tlv) {
        Hashtable<String, String> t = new Hashtable<String, String>();
        t.put("encTrack2", encTrack2());
        t.put("pinBlock", pinBlockHex());
        t.put("iccdata", tlv == null ? "" : tlv);
        t.put("iccCardAppexpiryDate", CardHolder.expiry() + "31");
        String seq = tlvValue(tlv, "5F34");
        t.put("cardSquNo", seq == null ? "000" : ("000" + seq).substring(("000" + seq).length() - 3));
        return t;
    }

    /** Encrypts a PIN block (clear, hex) typed in the app under the PIN key. */
    public void a(int keyIndex, String clearPinBlock, int timeoutSec) {
        if (pinKey == null) {
            listener.a(i.CMD_NOT_AVAILABLE);
            return;
        }
        listener.f(PosCrypto.hex(CardHolder.des(pinKey, CardHolder.hex(clearPinBlock), true)));
    }

    /** MAC of the hex-expanded XOR block (16 ASCII bytes, hex) under the MAC key. */
    public void a(String expandedHex, int timeoutSec) {
        if (macKey == null) {
            listener.a(i.CMD_NOT_AVAILABLE);
            return;
        }
        final String mac = PosCrypto.ecbMacFinish(macKey, CardHolder.hex(expandedHex));
        later(() -> listener.e(mac));
    }

    /**
     * An answer that comes back over Bluetooth a moment later, to the listener registered by then: screens
     * that ask from onCreate (a worker thread) register their listener in onResume.
     */
    private void later(final Runnable answer) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                answer.run();
            }
        }.start();
    }

    /** The host's answer for the card (TLV, 8A = response code): an approval gives the card's TC data. */
    public void d(String onlineResult) {
        String code = tlvValue(onlineResult, "8A");
        if ("3030".equals(code) && macKey != null && CardHolder.icData() != null) {
            // The 9F26 cryptogram here is a MAC over the card data and response code under the
            // loaded MAC key, whereas on a real chip card the card itself computes it with its own
            // key.
            byte[] seed = (CardHolder.icData() + code).getBytes();
            listener.c("9F2608" + PosMac.mac(macKey, seed) + "00000000");
        } else {
            listener.b("");
        }
    }

    private static String tlvValue(String tlv, String tag) {
        if (tlv == null) return null;
        String s = tlv.toUpperCase();
        int i = 0;
        while (i + 4 <= s.length()) {
            int tl = (Integer.parseInt(s.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String tg = s.substring(i, i + tl);
            int len = Integer.parseInt(s.substring(i + tl, i + tl + 2), 16);
            int v = i + tl + 2;
            if (tg.equals(tag)) return s.substring(v, Math.min(s.length(), v + 2 * len));
            i = v + 2 * len;
        }
        return null;
    }

    /** The listener the app registers: every event has an empty default, the app overrides those it handles. */
    public interface j {
        default void a() {
        }

        default void a(ArrayList<String> p0) {
        }

        default void a(HashMap<String, String> p0) {
        }

        default void a(Hashtable<String, String> p0) {
        }

        default void a(LinkedHashMap<Integer, String> p0) {
        }

        default void a(String p0) {
        }

        default void a(boolean p0) {
        }

        default void a(boolean p0, Hashtable<String, String> p1) {
        }

        default void a(boolean p0, String p1) {
        }

        default void a(boolean p0, String p1, String p2, int p3) {
        }

        default void a(boolean p0, String p1, int p2) {
        }

        default void a(byte[] p0) {
        }

        default void a(e p0) {
        }

        default void a(g p0, Hashtable<String, String> p1) {
        }

        default void a(i p0) {
        }

        default void a(int p0, String p1, String p2) {
        }

        default void a(k p0) {
        }

        default void a(m p0) {
        }

        default void b() {
        }

        default void b(Hashtable<String, String> p0) {
        }

        default void b(String p0) {
        }

        default void b(boolean p0) {
        }

        default void b(boolean p0, Hashtable<String, Object> p1) {
        }

        default void b(boolean p0, String p1) {
        }

        default void b(boolean p0, String p1, String p2, int p3) {
        }

        default void b(boolean p0, String p1, int p2) {
        }

        default void b(m p0) {
        }

        default void c() {
        }

        default void c(Hashtable<String, String> p0) {
        }

        default void c(String p0) {
        }

        default void c(boolean p0) {
        }

        default void c(boolean p0, String p1) {
        }

        default void d() {
        }

        default void d(Hashtable<String, String> p0) {
        }

        default void d(String p0) {
        }

        default void d(boolean p0) {
        }

        default void e() {
        }

        default void e(String p0) {
        }

        default void e(boolean p0) {
        }

        default void f() {
        }

        default void f(String p0) {
        }

        default void f(boolean p0) {
        }

        default void g() {
        }

        default void g(String p0) {
        }

        default void g(boolean p0) {
        }

        default void h() {
        }

        default void h(String p0) {
        }

        default void i() {
        }

        default void j() {
        }

        default void k() {
        }

        default void l() {
        }
    }
}

/*
 * Stand-in for the P27 swiper SDK's com.zaldalia.p27.lib.manager.BlueManager (the reader's command layer
 * under SwiperController): a reader that is found and connected, presents the card held by
 * com.jalsafen.stub.CardHolder, keeps the master, MAC and PIN keys the app loads into it (working keys
 * decrypted under the master key) and computes MACs and PIN blocks with them. Answers are the tag maps
 * SwiperController parses ("0000" status "0000" = success). Its user data (batch and trace numbers, six
 * digits each and zeros in a new reader) and serial number live as long as the process, as the reader's memory would.
 */
package com.zaldalia.p27.lib.manager;

import android.content.Context;

import com.jalsafen.stub.CardHolder;
import com.jalsafen.stub.PosCrypto;
import com.jalsafen.stub.PosMac;
import com.zaldalia.p27.lib.bluetooth4.DeviceInfo2;
import com.zaldalia.p27.lib.callback.ConnectionCallback;

import java.util.HashMap;
import java.util.Map;

public class BlueManager {
    public static final String NAME = "P27-STANDIN";
    public static final String ADDRESS = "00:0A:0B:0C:0D:27";
    public static final String SERIAL = "P270000000000001";

    private static BlueManager instance;
    private static boolean connected;
    private static byte[] masterKey;
    private static byte[] macKey;
    private static byte[] pinKey;
    private static final String[] userData = { "", "000000", "000000" };

    private ConnectionCallback callback;
    private volatile boolean cancelled;

    public static synchronized BlueManager getInstance(Context context, ConnectionCallback callback) {
        if (instance == null) instance = new BlueManager();
        instance.callback = callback;
        return instance;
    }

    /** Forgets keys, user data and the link, as a reader fresh from the box. */
    public static synchronized void reset() {
        connected = false;
        masterKey = macKey = pinKey = null;
        userData[1] = userData[2] = "000000";
    }

    public static byte[] pinKey() {
        return pinKey;
    }

    public static byte[] macKey() {
        return macKey;
    }

    public void startSearch() {
        callback.onScanState(1, new DeviceInfo2(NAME, ADDRESS, "-50"));
        callback.onScanState(0, null);
    }

    public void stopSearch() {
    }

    public void connect(String address, long timeout) {
        connected = ADDRESS.equals(address);
        callback.onConnectionState(connected ? 1 : 0, new DeviceInfo2(NAME, address, "-50"));
    }

    public void disconnect() {
        connected = false;
        callback.onConnectionState(2, new DeviceInfo2(NAME, ADDRESS, "-50"));
    }

    public boolean isConnected() {
        return connected;
    }

    private static Map<String, String> answer(String status) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("0000", status);
        return m;
    }

    /** Item 0: the batch number and the trace number as written. */
    public Map<String, String> readUserData(int index) {
        Map<String, String> m = answer("0000");
        m.put("01", userData[1] + userData[2]);
        return m;
    }

    /** The reader's serial number. */
    public Map<String, String> readKeyData() {
        Map<String, String> m = answer("0000");
        m.put("06", SERIAL);
        return m;
    }

    /** Slot 1: the batch number, slot 2: the trace number. */
    public boolean writeUserData(int index, String data) {
        if (!connected || index < 1 || index > 2) return false;
        userData[index] = data;
        return true;
    }

    public boolean loadMasterKey(int index, byte[] raw, byte[] checkValue) {
        if (!connected) return false;
        masterKey = PosCrypto.keyPart(raw);
        return true;
    }

    public boolean loadMacKey(byte[] raw) {
        if (!connected || masterKey == null) return false;
        macKey = PosCrypto.decryptKey(masterKey, PosCrypto.keyPart(raw));
        return true;
    }

    public boolean loadPinKey(byte[] raw) {
        if (!connected || masterKey == null) return false;
        pinKey = PosCrypto.decryptKey(masterKey, PosCrypto.keyPart(raw));
        return true;
    }

    /** Waits up to timeout seconds for the card; tag 01 is 0x02 for an IC card, 0x01 for a magnetic one. */
    public Map<String, String> startReadCard(char cardType, int timeout) {
        cancelled = false;
        long end = System.currentTimeMillis() + timeout * 1000L;
        while (!CardHolder.hasCard() && !cancelled && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (cancelled) return answer("0006");
        if (!CardHolder.hasCard()) return answer("0002");
        Map<String, String> m = answer("0000");
        boolean ic = CardHolder.icData() != null && cardType != 0x01;
        m.put("01", String.valueOf((char) (ic ? 0x02 : 0x01)));
        return m;
    }

    public void cancelReadCard() {
        cancelled = true;
    }

    private static String track2Hex() {
        return CardHolder.track2().replace('=', 'D').replace('d', 'D');
    }

    /** The magnetic stripe: card number (F padded), expiry, track 2. */
    public Map<String, String> getCardNumber() {
        if (!CardHolder.hasCard()) return answer("0001");
        Map<String, String> m = answer("0000");
        m.put("01", "00");
        m.put("04", "0000000000000000");
        String pan = CardHolder.pan();
        m.put("05", pan.length() % 2 == 0 ? pan : pan + "F");
        m.put("06", CardHolder.expiry());
        m.put("0A", track2Hex());
        return m;
    }

    /** Reads the IC card: track 2 equivalent, card number, sequence number, expiry, field 55 data. */
    public Map<String, String> startPboc(int transactionType, String amount) {
        String ic = CardHolder.icData();
        if (ic == null) return answer("0003");
        Map<String, String> m = answer("0000");
        String t2 = track2Hex();
        m.put("57", t2.length() % 2 == 0 ? t2 : t2 + "F");
        m.put("5A", CardHolder.pan());
        String seq = tlv(ic, "5F34");
        m.put("5F34", seq == null ? "00" : seq);
        m.put("5F24", CardHolder.expiry() + "31");
        m.put("DF75", "09");
        m.put("55", ic);
        return m;
    }

    /** The host's answer for the card: an approval ("00") gives the card's TC data. */
    public Map<String, String> processOnlineData(String responseCode, String issuerData) {
        if (!connected) return answer("0001");
        Map<String, String> m = answer("0000");
        if ("00".equals(responseCode) && CardHolder.icData() != null && macKey != null) {
            byte[] seed = (CardHolder.icData() + responseCode).getBytes();
            m.put("cardReturn", "9F2608" + PosCrypto.hex(PosMac.mac(macKey, seed).getBytes()));
        }
        return m;
    }

    /** The PIN field the app formatted, with the card's PAN applied (ISO format 0), under the PIN key. */
    public Map<String, String> getPinBlock(byte[] pinField, int keyType) {
        if (pinKey == null || !CardHolder.hasCard()) return answer("0001");
        String pan = CardHolder.pan();
        byte[] acct = CardHolder.hex(("0000" + pan.substring(Math.max(0, pan.length() - 13), pan.length() - 1)));
        byte[] x = pinField.clone();
        for (int i = 0; i < 8; i++) x[i] ^= acct[i];
        Map<String, String> m = answer("0000");
        m.put("01", PosCrypto.hex(CardHolder.des(pinKey, x, true)));
        return m;
    }

    /** MAC over the data under the MAC key (8 ASCII characters, as hex). */
    public Map<String, String> calcMac(int type, byte[] data, boolean flag) {
        if (macKey == null) return answer("0001");
        Map<String, String> m = answer("0000");
        m.put("01", PosCrypto.hex(PosMac.mac(macKey, data).getBytes()));
        return m;
    }

    private static String tlv(String tlv, String tag) {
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
}

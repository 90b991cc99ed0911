/*
 * Stand-in for the itron SDK's com.itron.protol.android.BLECommandController (the I21B Bluetooth IC reader):
 * a reader that is found and connected, presents the card held by com.jalsafen.stub.CardHolder, keeps the
 * terminal master key and the PIN/MAC/track keys the app loads into it (working keys decrypted under the
 * master key) and computes MACs and PIN blocks with them. Its parameter memory (batch and trace numbers)
 * lives as long as the process, as the reader's would.
 */
package com.itron.protol.android;

import android.content.Context;

import com.itron.android.bluetooth.DeviceInfo;
import com.itron.android.bluetooth.DeviceSearchListener;
import com.itron.android.lib.SecurityUtils;
import com.jalsafen.stub.CardHolder;
import com.jalsafen.stub.PosCrypto;
import com.jalsafen.stub.PosMac;

import java.nio.charset.Charset;
import java.util.Arrays;

public class BLECommandController {
    public static final String NAME = "I21B-STANDIN";
    public static final String ADDRESS = "AC:0A:0B:0C:0D:21";
    /** The reader's PSAM number (its KSN), 8 bytes. */
    public static final byte[] PSAM = CardHolder.hex("2100000000000001");

    private static BLECommandController instance;
    private static boolean connected;
    private static byte[] masterKey;
    private static byte[] pinKey;
    private static byte[] macKey;
    private static byte[] trackKey;
    private static final String[] params = { "", "" };

    private DeviceSearchListener searchListener;

    private BLECommandController() {
    }

    public static synchronized BLECommandController GetInstance(Context context, CommunicationListener listener) {
        if (instance == null) instance = new BLECommandController();
        return instance;
    }

    /** Forgets keys, parameters and the link, as a reader fresh from the box. */
    public static synchronized void reset() {
        connected = false;
        masterKey = pinKey = macKey = trackKey = null;
        params[0] = params[1] = "";
    }

    public static byte[] pinKey() {
        return pinKey;
    }

    public static byte[] macKey() {
        return macKey;
    }

    public void setConectStyle(boolean bluetooth) {
    }

    public void searchDevices(DeviceSearchListener listener) {
        searchListener = listener;
        listener.discoverOneDevice(new DeviceInfo(NAME, ADDRESS));
        listener.discoverComplete();
    }

    public void stopSearchDevices() {
    }

    public int openDevice(String address) {
        if (!ADDRESS.equals(address)) return -2;
        connected = true;
        return 0;
    }

    public void closeDevice() {
        connected = false;
        if (searchListener != null) searchListener.disConnected();
    }

    public boolean isConnected() {
        return connected;
    }

    private static CommandReturn fail() {
        return new CommandReturn(connected ? -3 : -1);
    }

    /** The terminal master key: 16 bytes and a 4-byte check value. */
    public CommandReturn Get_TMK(byte[] tmk) {
        if (!connected) return fail();
        masterKey = Arrays.copyOf(tmk, 16);
        return new CommandReturn(0);
    }

    /** Working keys (each 16 bytes under the master key and a check value); null leaves a key as it is. */
    public CommandReturn Get_RenewKey(byte[] pin, byte[] mac, byte[] track) {
        if (!connected || masterKey == null) return fail();
        if (pin != null) pinKey = PosCrypto.decryptKey(masterKey, Arrays.copyOf(pin, 16));
        if (mac != null) macKey = PosCrypto.decryptKey(masterKey, Arrays.copyOf(mac, 16));
        if (track != null) trackKey = PosCrypto.decryptKey(masterKey, Arrays.copyOf(track, 16));
        return new CommandReturn(0);
    }

    /** Parameter slot cmd[2]: answers 0, 1, slot, length (2 bytes), the stored text (GBK). */
    public CommandReturn getTerminalParameters(byte[] cmd) {
        if (!connected) return fail();
        byte[] v = params[cmd[2] & 1].getBytes(Charset.forName("GBK"));
        CommandReturn r = new CommandReturn(0);
        r.terminalParameters = new byte[4 + v.length];
        r.terminalParameters[0] = 0;
        r.terminalParameters[1] = 1;
        r.terminalParameters[2] = (byte) (v.length / 256);
        r.terminalParameters[3] = (byte) (v.length % 256);
        System.arraycopy(v, 0, r.terminalParameters, 4, v.length);
        return r;
    }

    /** length (2), 1, slot, data length (2), data (GBK). */
    public CommandReturn saveParameters(byte[] cmd) {
        if (!connected) return fail();
        int len = (cmd[4] & 0xff) * 256 + (cmd[5] & 0xff);
        params[cmd[3] & 1] = new String(cmd, 6, len, Charset.forName("GBK"));
        return new CommandReturn(0);
    }

    public CommandReturn getTerminalTypeReI21() {
        if (!connected) return fail();
        CommandReturn r = new CommandReturn(0);
        r.deviceType = "I21B";
        r.ksn = PSAM.clone();
        return r;
    }

    /**
     * Waits for the card (up to timeout seconds) and reads it: card number, PSAM number, track 2 in BCD
     * (24 bytes, 'D' separator, F padded), the PIN block's account field, and for an IC card its card
     * sequence number, expiry and field 55 data. CardType 0 is a magnetic card, 1 an IC card.
     */
    public CommandReturn statEmvSwiperI21(byte mode, byte[] flags, byte[] random, String amount, byte[] extra,
                                         int timeout, TransactionInfo info, ProtocolType type) {
        if (!connected) return fail();
        long end = System.currentTimeMillis() + timeout * 1000L;
        while (!CardHolder.hasCard() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return fail();
            }
        }
        if (!CardHolder.hasCard()) return new CommandReturn(-4);
        CommandReturn r = new CommandReturn(0);
        String ic = CardHolder.icData();
        r.CardType = ic != null ? 1 : 0;
        r.Return_CardNo = CardHolder.pan().getBytes();
        r.Return_PSAMNo = PSAM.clone();
        StringBuilder t2 = new StringBuilder(CardHolder.track2().replace('=', 'D').replace('d', 'D'));
        while (t2.length() < 48) t2.append('F');
        r.Return_PSAMTrack = CardHolder.hex(t2.toString());
        String pan = CardHolder.pan();
        r.Return_PAN = CardHolder.hex(("0000" + pan.substring(Math.max(0, pan.length() - 13), pan.length() - 1)));
        if (ic != null) {
            String seq = tlv(ic, "5F34");
            r.CardSerial = CardHolder.hex(seq == null ? "00" : seq);
            String exp = CardHolder.expiry();
            if (exp != null) r.cardexpiryDate = CardHolder.hex(exp);
            r.emvDataInfo = CardHolder.hex(ic);
        }
        return r;
    }

    /** The host's answer to the IC card: an approval gives the card's TC data. */
    public CommandReturn secondIssuanceRe(String authRespCode, byte[] issuerData) {
        if (!connected) return fail();
        CommandReturn r = new CommandReturn(0);
        boolean ok = "00".equals(authRespCode);
        r.resultIC = ok ? 0 : 1;
        if (ok && CardHolder.icData() != null && macKey != null) {
            byte[] seed = (CardHolder.icData() + authRespCode).getBytes();
            r.resuiltDataIC = CardHolder.hex("9F2608" + PosMac.mac(macKey, seed) + "00000000");
        }
        return r;
    }

    public CommandReturn Get_CommExit() {
        return new CommandReturn(0);
    }

    /**
     * PIN transfer: the app sends the PIN block under a one-time key (the reader's PSAM number diversified
     * with the random bytes); the reader answers it under its PIN key.
     */
    public CommandReturn transPin(byte[] random, byte[] encPin) {
        if (!connected || pinKey == null) return fail();
        byte[] psam = PSAM;
        byte[] k = new byte[16];
        System.arraycopy(psam, 0, k, 0, 8);
        System.arraycopy(psam, 0, k, 8, 8);
        SecurityUtils util = new SecurityUtils();
        byte[] clear = util.decryptoCBCKey2(encPin, util.subKey(k, random));
        CommandReturn r = new CommandReturn(0);
        r.transPin = CardHolder.des(pinKey, clear, true);
        return r;
    }

    /** MAC over data under the MAC key (8 ASCII characters). */
    public CommandReturn calculateMac(int a, int b, int c, byte[] random, byte[] extra, byte[] data) {
        if (!connected || macKey == null) return fail();
        CommandReturn r = new CommandReturn(0);
        r.Return_PSAMMAC = PosMac.mac(macKey, data).getBytes();
        return r;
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

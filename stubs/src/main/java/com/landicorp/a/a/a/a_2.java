/*
 * Stand-in for the Landi M35 SDK's obfuscated reader API com.landicorp.a.a.a.a (a_2 here, beside the
 * package of the same name): a Bluetooth reader that is found and connected, presents the card held by
 * com.jalsafen.stub.CardHolder, keeps the master, MAC and PIN keys the app loads into it (working keys
 * decrypted under the master key) and computes MACs and PIN blocks with them. Its user data (batch and
 * trace numbers) lives as long as the process, as the reader's memory would.
 */
package com.landicorp.a.a.a;

import android.content.Context;

import com.jalsafen.stub.CardHolder;
import com.jalsafen.stub.PosCrypto;
import com.jalsafen.stub.PosMac;
import com.landicorp.a.a.a.a.c;
import com.landicorp.b.a.e;
import com.landicorp.device.command.m;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.pay.trade.b_2;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class a_2 {
    /** The reader's name and address as it answers a search. */
    public static final String NAME = "M35-STANDIN";
    public static final String ADDRESS = "00:0A:0B:0C:0D:35";
    public static final String SERIAL = "M35000000001";

    private static a_2 instance;
    private static boolean connected;
    private static byte[] masterKey;
    private static byte[] macKey;
    private static byte[] pinKey;
    private static String batchNo = "";
    private static String traceNo = "";
    private static final List<byte[]> publicKeys = new ArrayList<byte[]>();
    private static final List<byte[]> aids = new ArrayList<byte[]>();

    public static synchronized a_2 a(Context context) {
        if (instance == null) instance = new a_2();
        return instance;
    }

    /** Forgets keys, user data and the link, as a reader fresh from the box. */
    public static synchronized void reset() {
        connected = false;
        masterKey = macKey = pinKey = null;
        batchNo = traceNo = "";
        publicKeys.clear();
        aids.clear();
    }

    public static byte[] pinKey() {
        return pinKey;
    }

    public static byte[] macKey() {
        return macKey;
    }

    // --- link ---

    /** Searches: reports this reader, then the end of the search. */
    public void a(com.landicorp.robert.comm.api.d.c listener, boolean a, boolean b, long timeoutMs) {
        DeviceInfo info = new DeviceInfo();
        info.a(NAME);
        info.b(ADDRESS);
        info.a(com.landicorp.robert.comm.api.d.b.BLUETOOTH);
        listener.a(info);
        listener.a();
    }

    /** Stops a search. */
    public void a() {
    }

    public void a(DeviceInfo device, e.bt listener) {
        if (device != null && ADDRESS.equals(device.b())) {
            connected = true;
            listener.a();
        } else {
            listener.b();
        }
    }

    /** Closes the link. */
    public void a(e.u listener) {
        connected = false;
        listener.a();
    }

    /** Whether the link is up. */
    public boolean b() {
        return connected;
    }

    // --- user data: 0 = batch and trace number (read) / batch (write), 1 = serial (read) / trace (write) ---

    public void a(int index, e.bh listener) {
        a(index, listener, 6000);
    }

    public void a(int index, e.bh listener, int timeoutMs) {
        if (!connected) {
            listener.a(36357, "设备未连接");
        } else if (index == 0) {
            listener.a(batchNo + traceNo);
        } else {
            listener.a(SERIAL);
        }
    }

    public void a(int index, String value, e.cv listener, int timeoutMs) {
        if (!connected) {
            listener.a(36357, "设备未连接");
            return;
        }
        if (index == 0) batchNo = value;
        else traceNo = value;
        // one record: a part never written reads as the 000001 the app takes an empty record for
        if (batchNo.isEmpty()) batchNo = "000001";
        if (traceNo.isEmpty()) traceNo = "000001";
        listener.a();
    }

    // --- keys ---

    public void a(Byte index, byte[] raw, e.bn listener) {
        if (!connected) {
            listener.a(36357, "设备未连接");
            return;
        }
        masterKey = PosCrypto.keyPart(raw);
        listener.a();
    }

    public void a(Byte index, byte[] raw, e.bm listener) {
        byte[] k = workingKey(raw);
        if (k == null) {
            listener.a(51717, "主密钥不存在");
            return;
        }
        macKey = k;
        listener.a();
    }

    public void a(Byte index, byte[] raw, e.bo listener) {
        byte[] k = workingKey(raw);
        if (k == null) {
            listener.a(51717, "主密钥不存在");
            return;
        }
        pinKey = k;
        listener.a();
    }

    private byte[] workingKey(byte[] raw) {
        if (!connected || masterKey == null) return null;
        return PosCrypto.decryptKey(masterKey, PosCrypto.keyPart(raw));
    }

    /** MAC over data with the MAC key (8 ASCII characters). */
    public void a(byte[] data, e.l listener) {
        if (!connected) {
            listener.a(36357, "设备未连接");
        } else if (macKey == null) {
            listener.a(51714, "MAC密钥不存在");
        } else {
            listener.a(PosMac.mac(macKey, data).getBytes());
        }
    }

    // --- EMV parameters ---

    public void a(byte[] pk, e.g listener) {
        if (!connected) {
            listener.a(36357, "设备未连接");
            return;
        }
        publicKeys.add(pk);
        listener.a();
    }

    public void a(e.q listener) {
        publicKeys.clear();
        listener.a();
    }

    public void a(byte[] aid, e.d listener) {
        if (!connected) {
            listener.a(36357, "设备未连接");
            return;
        }
        aids.add(aid);
        listener.a();
    }

    public void a(e.p listener) {
        aids.clear();
        listener.a();
    }

    public static int publicKeyCount() {
        return publicKeys.size();
    }

    public static int aidCount() {
        return aids.size();
    }

    // --- device information and firmware ---

    public void a(e.at listener) {
        if (!connected) {
            listener.a(36357, "设备未连接");
            return;
        }
        m info = new m();
        info.a = SERIAL;
        info.b = SERIAL;
        info.c = "MPOS";
        info.d = "M35";
        info.j = SERIAL;
        info.m = SERIAL;
        info.e = info.f = info.g = info.h = info.i = "";
        listener.a(info);
    }

    public void a(e.an listener) {
        if (!connected) listener.a(36357, "设备未连接");
        else listener.a();
    }

    public void a(String path, DownloadCallback callback) {
        File f = new File(path == null ? "" : path);
        if (!f.isFile()) {
            callback.onDownloadError(2);
            return;
        }
        int total = (int) f.length();
        callback.onDownloadProgress(total, total);
        callback.onDownloadComplete();
    }

    // --- card ---

    /** Waits for the card that CardHolder presents, up to timeoutSec; answers on its own thread when it has to wait. */
    public void waitingCard(final boolean magneticOnly, final int timeoutSec, final e.WaitCard listener) {
        if (!connected) {
            listener.a(36357, "设备未连接");
            return;
        }
        if (CardHolder.hasCard()) {
            answerCard(magneticOnly, listener);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + timeoutSec * 1000L;
                while (!CardHolder.hasCard() && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                if (CardHolder.hasCard()) answerCard(magneticOnly, listener);
                else listener.a(3, "等待刷卡超时");
            }
        }.start();
    }

    private void answerCard(boolean magneticOnly, e.WaitCard listener) {
        listener.onCard(CardHolder.icData() != null && !magneticOnly ? "IC_CARD" : "MAGNETIC_CARD");
    }

    public void readTracks(e.Tracks listener) {
        if (!CardHolder.hasCard()) {
            listener.a(12, "无卡");
            return;
        }
        listener.onTracks(CardHolder.pan(), CardHolder.track2().replace('D', '=').replace('d', '='), CardHolder.expiry());
    }

    /** Starts the EMV flow on the IC card: its PAN, track 2 equivalent, sequence number and field 55 data. */
    public void startEmv(String amount, e.Emv listener) {
        String ic = CardHolder.icData();
        if (ic == null) {
            listener.a(18, "非IC卡");
            return;
        }
        String serial = tlvValue(ic, "5F34");
        listener.onEmv(CardHolder.pan(), CardHolder.track2().replace('D', '=').replace('d', '='), CardHolder.expiry(),
                serial == null ? "000" : ("000" + serial).substring(("000" + serial).length() - 3), CardHolder.hex(ic));
    }

    /** The PIN typed on the keypad: the PIN block under the PIN key, or an empty block for no PIN. */
    public void inputPin(String pan, String amount, int timeoutSec, e.Pin listener) {
        if (pinKey == null) {
            listener.a(51714, "PIN密钥不存在");
        } else if (CardHolder.pin() == null || CardHolder.pin().length() == 0) {
            listener.onPin(new byte[0]);
        } else {
            listener.onPin(CardHolder.encryptedPinBlock(pinKey));
        }
    }

    /** Online data for the card: with an approval (response "00") the card answers its TC, else nothing. */
    public void a(c online, b_2 listener) {
        if (!connected) {
            listener.a(36357, "设备未连接");
            return;
        }
        byte[] tc = null;
        byte[] code = online.a();
        if (code != null && "00".equals(new String(code)) && CardHolder.icData() != null && macKey != null) {
            byte[] seed = (CardHolder.icData() + new String(code)).getBytes();
            tc = CardHolder.hex("9F2608" + PosMac.mac(macKey, seed) + "00000000");
        }
        com.landicorp.pay.trade.model.b result = new com.landicorp.pay.trade.model.b(tc);
        listener.a((com.landicorp.a.a.a.a.b) result);
        listener.a(result);
    }

    /** Ends the EMV flow. */
    public void a(d listener) {
        listener.a();
    }

    private static String tlvValue(String tlv, String tag) {
        int i = 0;
        String s = tlv.toUpperCase();
        while (i + 4 <= s.length()) {
            String t = s.substring(i, i + 2);
            int tl = (Integer.parseInt(t, 16) & 0x1F) == 0x1F ? 4 : 2;
            String tg = s.substring(i, i + tl);
            int len = Integer.parseInt(s.substring(i + tl, i + tl + 2), 16);
            int v = i + tl + 2;
            if (tg.equals(tag)) return s.substring(v, Math.min(s.length(), v + 2 * len));
            i = v + 2 * len;
        }
        return null;
    }
}

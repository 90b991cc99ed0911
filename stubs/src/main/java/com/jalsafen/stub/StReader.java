/*
 * Stand-in support, not part of any SDK: the ST (C821) card reader at the far end of its Bluetooth serial
 * link, at the byte level. It reads the frames com.dralero's CommandTransmitter sends (55 AA 51 seq len
 * cmd data xor CC 33), answers each (55 AA 41 ...; errors 55 AA 45 ...) and, where the reader works on
 * its own (waiting for a card, the keypad, the IC card), sends the report frame the app then waits for.
 * It presents the card held by CardHolder, keeps the master key and the working keys the app loads
 * (working keys decrypted under the master key), computes MACs and PIN blocks with them and keeps its
 * customer data area (the batch and trace numbers) for as long as the process lives, as the reader would.
 */
package com.jalsafen.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class StReader {
    private static byte[] masterKey;
    private static byte[] macKey;
    private static byte[] pinKey;
    private static final Map<Integer, byte[]> areas = new HashMap<>();

    private final String serial;
    private final InputStream in;
    private final OutputStream out;
    /** What the next "read data" (05 05) answers: the PIN block or the IC card's data. */
    private byte[] pending = new byte[0];
    private byte[] lastTlv = new byte[0];

    private StReader(String serial, InputStream fromApp, OutputStream toApp) {
        this.serial = serial;
        this.in = fromApp;
        this.out = toApp;
    }

    /** Forgets keys and the customer data area, as a reader fresh from the box. */
    public static synchronized void reset() {
        masterKey = macKey = pinKey = null;
        areas.clear();
    }

    public static synchronized byte[] macKey() {
        return macKey;
    }

    public static synchronized byte[] pinKey() {
        return pinKey;
    }

    /**
     * Serves one connection on its own thread until the link is gone. The serial number is the reader's
     * Bluetooth name when that names a C821, else one made from its address.
     */
    public static void attach(String name, String address, InputStream fromApp, OutputStream toApp, BooleanSupplier open) {
        String sn = name != null && name.startsWith("C821") && name.length() >= 13 ? name
                : "C821B" + address.replace(":", "").substring(0, 9);
        StReader r = new StReader(sn, fromApp, toApp);
        Thread t = new Thread(() -> r.serve(open), "st-reader");
        t.setDaemon(true);
        t.start();
    }

    private void serve(BooleanSupplier open) {
        boolean wasOpen = false;
        while (true) {
            try {
                byte[] frame = readFrame();
                if (frame != null) {
                    answer(frame);
                }
            } catch (IOException e) {
                // the app's writing thread ended (a pipe's "write end dead"): wait for its next write
                wasOpen |= open.getAsBoolean();
                if (wasOpen && !open.getAsBoolean()) {
                    return;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    private byte[] readFrame() throws IOException {
        if (read() != 0x55 || read() != 0xAA) {
            return null;
        }
        byte[] head = readN(4);
        int len = (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
        byte[] rest = readN(len + 3);
        byte check = 0;
        for (byte b : head) check ^= b;
        for (int i = 0; i < len; i++) check ^= rest[i];
        if (head[0] != 0x51 || rest[len] != check) {
            return null;
        }
        byte[] f = new byte[len + 1];
        f[0] = head[1];
        System.arraycopy(rest, 0, f, 1, len);
        return f; // sequence, command (2), data
    }

    private int read() throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("closed");
        return b;
    }

    private byte[] readN(int n) throws IOException {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) read();
        return b;
    }

    private void answer(byte[] f) throws IOException {
        int seq = f[0] & 0xFF;
        int cmd = (f[1] & 0xFF) << 8 | (f[2] & 0xFF);
        byte[] d = new byte[f.length - 3];
        System.arraycopy(f, 3, d, 0, d.length);
        int reportSeq = seq % 255 + 1;
        synchronized (StReader.class) {
            switch (cmd) {
                case 0x0101: send(0x41, seq, cmd, version()); break;
                case 0x0104: // customer data area: type (2), length (2), data
                    areas.put(u16(d, 0), copy(d, 4, d.length - 4));
                    send(0x41, seq, cmd, new byte[0]);
                    break;
                case 0x0105: {
                    byte[] a = areas.getOrDefault(u16(d, 0), new byte[0]);
                    byte[] r = new byte[2 + u16(d, 2)];
                    r[0] = d[0];
                    r[1] = d[1];
                    System.arraycopy(a, 0, r, 2, Math.min(a.length, r.length - 2));
                    send(0x41, seq, cmd, r);
                    break;
                }
                case 0x0205: { // master key: type, index, usage, length, key, check value (error 03 when it fails)
                    byte[] key = copy(d, 4, d[3] & 0xFF);
                    if (java.util.Arrays.equals(copy(d, 4 + key.length, 4), copy(CardHolder.des(key, new byte[8], true), 0, 4))) {
                        masterKey = key;
                        send(0x41, seq, cmd, new byte[0]);
                    } else {
                        sendError(seq, cmd, 0x03);
                    }
                    break;
                }
                case 0x0202: loadKeys(seq, cmd, d); break;
                case 0x0203: // MAC: type, key, length (2), data
                    if (macKey == null) sendError(seq, cmd, 0x02);
                    else send(0x41, seq, cmd, PosMac.mac(macKey, copy(d, 4, u16(d, 2))).getBytes(StandardCharsets.US_ASCII));
                    break;
                case 0x0206: // wait for a card: its report follows when one is presented, or times out
                    send(0x41, seq, cmd, new byte[0]);
                    waitForCard(reportSeq, d[10] & 0xFF);
                    break;
                case 0x0303: send(0x41, seq, cmd, tracks()); break;
                case 0x0406: // PIN on the keypad: the presented card's PIN, ISO 9564 format 0 with the account sent
                    if (pinKey == null) {
                        sendError(seq, cmd, 0x02);
                    } else {
                        send(0x41, seq, cmd, new byte[0]);
                        pending = pinBlock(copy(d, 12, 8));
                        report(reportSeq, 0x0402, 0x00);
                    }
                    break;
                case 0x0503: // IC card, terminal data in: its data (with track 2 equivalent) to read next
                    send(0x41, seq, cmd, new byte[0]);
                    pending = emvData();
                    report(reportSeq, 0x0504, pending == null ? 0x33 : 0x00);
                    break;
                case 0x0505: send(0x41, seq, cmd, pending == null ? new byte[0] : pending); break;
                case 0x0506: // host's answer to the IC card (8A = response code)
                    send(0x41, seq, cmd, new byte[0]);
                    lastTlv = issuerResult(d);
                    report(reportSeq, 0x0507, 0x00);
                    break;
                case 0x0508: send(0x41, seq, cmd, lastTlv); break;
                default: send(0x41, seq, cmd, new byte[0]); // display text, reset, parameters, end of trade
            }
        }
    }

    /**
     * Key set: the MAC and PIN keys (16 bytes each, then a 4-byte check value: the key's encryption of
     * zeros) under the master key. No master key: error 01; a check value that fails: error 03.
     */
    private void loadKeys(int seq, int cmd, byte[] d) throws IOException {
        if (masterKey == null) {
            sendError(seq, cmd, 0x01);
            return;
        }
        int i = 4 + 16 + 4;
        byte[] mak = workingKey(d, i);
        byte[] pik = workingKey(d, i + 2 + 16 + 4);
        if (mak == null || pik == null) {
            sendError(seq, cmd, 0x03);
            return;
        }
        if (mak.length > 0) macKey = mak;
        if (pik.length > 0) pinKey = pik;
        send(0x41, seq, cmd, new byte[0]);
    }

    /** The clear key of the entry at i (index, length, key, check value); empty when none is sent, null when its check fails. */
    private static byte[] workingKey(byte[] d, int i) {
        if ((d[i + 1] & 0xFF) == 0) return new byte[0];
        byte[] key = PosCrypto.decryptKey(masterKey, copy(d, i + 2, 16));
        byte[] check = copy(d, i + 2 + 16, 4);
        byte[] own = copy(CardHolder.des(key, new byte[8], true), 0, 4);
        return java.util.Arrays.equals(check, own) || java.util.Arrays.equals(check, new byte[4]) ? key : null;
    }

    private void waitForCard(int reportSeq, int seconds) throws IOException {
        long end = System.currentTimeMillis() + Math.max(seconds, 1) * 1000L;
        while (!CardHolder.hasCard() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        report(reportSeq, 0x0302, !CardHolder.hasCard() ? 0x03 : CardHolder.icData() != null ? 0x05 : 0x00);
    }

    /** PAN (10 bytes, F padded), expiry (2), then tracks 1, 2, 3 each as length and data (FF: none). */
    private static byte[] tracks() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(CardHolder.hex(padF(CardHolder.pan(), 20)));
        b.writeBytes(CardHolder.hex(CardHolder.expiry() == null ? "0000" : CardHolder.expiry()));
        b.write(0xFF);
        byte[] two = CardHolder.hex(evenF(CardHolder.track2().replace('=', 'D')));
        b.write(two.length);
        b.writeBytes(two);
        b.write(0xFF);
        return b.toByteArray();
    }

    private static byte[] pinBlock(byte[] account) {
        String p = CardHolder.pin() == null ? "" : CardHolder.pin();
        byte[] x = CardHolder.hex(padF(String.format("%02d", p.length()) + p, 16));
        for (int k = 0; k < 8; k++) x[k] ^= account[k];
        byte[] block = CardHolder.des(pinKey, x, true);
        byte[] r = new byte[9];
        r[0] = (byte) p.length();
        System.arraycopy(block, 0, r, 1, 8);
        return r;
    }

    /** Result code 03 and 8 header bytes, then the card's TLV data with its track 2 equivalent (57). */
    private static byte[] emvData() {
        String ic = CardHolder.icData();
        if (ic == null || !CardHolder.hasCard()) return null;
        String tlv = ic + "57" + tlvLen(evenF(CardHolder.track2().replace('=', 'D'))) + evenF(CardHolder.track2().replace('=', 'D'));
        if (!ic.toUpperCase().contains("5F3401")) tlv += "5F340100";
        return CardHolder.hex("03" + "0000000000000000" + tlv);
    }

    /** An approval (8A "00") gives the card's TC (9F26, from the MAC key over its data), a decline an AAC (9F27 00). */
    private static byte[] issuerResult(byte[] tlv) {
        String s = PosCrypto.hex(tlv);
        if (s.contains("8A023030") && macKey != null && CardHolder.icData() != null) {
            return CardHolder.hex("9F2608" + PosMac.mac(macKey, CardHolder.hex(CardHolder.icData())) + "00000000" + "9F270140");
        }
        return CardHolder.hex("9F270100");
    }

    /** 64 bytes: serial (32, zero padded), personalised flag, versions, key serial, product, model, status. */
    private byte[] version() {
        byte[] v = new byte[64];
        byte[] sn = serial.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(sn, 0, v, 0, Math.min(32, sn.length));
        v[32] = 1;
        System.arraycopy(CardHolder.hex("01012001"), 0, v, 33, 4);
        System.arraycopy("C821    ".getBytes(StandardCharsets.US_ASCII), 0, v, 48, 8);
        return v;
    }

    private void report(int seq, int cmd, int status) throws IOException {
        send(0x51, seq, cmd, new byte[] { (byte) status });
    }

    private void sendError(int seq, int cmd, int code) throws IOException {
        send(0x45, seq, cmd, new byte[] { (byte) code });
    }

    private void send(int type, int seq, int cmd, byte[] data) throws IOException {
        int len = data.length + 2;
        byte[] f = new byte[len + 9];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) type;
        f[3] = (byte) seq;
        f[4] = (byte) len;
        f[5] = (byte) (len >> 8);
        f[6] = (byte) (cmd >> 8);
        f[7] = (byte) cmd;
        System.arraycopy(data, 0, f, 8, data.length);
        byte check = 0;
        for (int i = 2; i < len + 6; i++) check ^= f[i];
        f[len + 6] = check;
        f[len + 7] = (byte) 0xCC;
        f[len + 8] = 0x33;
        out.write(f);
        out.flush();
    }

    private static int u16(byte[] d, int at) {
        return (d[at] & 0xFF) << 8 | (d[at + 1] & 0xFF);
    }

    private static byte[] copy(byte[] d, int from, int n) {
        byte[] r = new byte[Math.max(0, Math.min(n, d.length - from))];
        System.arraycopy(d, from, r, 0, r.length);
        return r;
    }

    private static String padF(String s, int n) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < n) b.append('F');
        return b.toString();
    }

    private static String evenF(String s) {
        return s.length() % 2 == 0 ? s : s + "F";
    }

    private static String tlvLen(String hexValue) {
        return String.format("%02X", hexValue.length() / 2);
    }
}

/*
 * Stand-in support, not part of any SDK: the card that every stand-in card reader presents next.
 * The start driver's "card" step and the tests set it; no card is fixed here.
 */
package com.jalsafen.stub;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CardHolder {
    private static String track2;
    private static String pin;
    private static String icData;

    private CardHolder() {
    }

    /** The card the readers present next: track 2 ("PAN=YYMM..." or "PAND..."), the PIN typed on it, IC data (TLV hex) or null for a magnetic card. */
    public static synchronized void present(String track2Data, String pinDigits, String icTlvHex) {
        track2 = track2Data;
        pin = pinDigits;
        icData = icTlvHex;
    }

    public static synchronized boolean hasCard() {
        return track2 != null;
    }

    public static synchronized String track2() {
        return track2;
    }

    public static synchronized String pin() {
        return pin;
    }

    public static synchronized String icData() {
        return icData;
    }

    public static synchronized String pan() {
        if (track2 == null) return null;
        String t = track2.replace('D', '=').replace('d', '=');
        int i = t.indexOf('=');
        return i < 0 ? t : t.substring(0, i);
    }

    /** YYMM after the separator of track 2. */
    public static synchronized String expiry() {
        if (track2 == null) return null;
        String t = track2.replace('D', '=').replace('d', '=');
        int i = t.indexOf('=');
        return i < 0 || t.length() < i + 5 ? null : t.substring(i + 1, i + 5);
    }

    /** ANSI X9.8 (ISO format 0) PIN block of the presented PIN and PAN, clear. */
    public static synchronized byte[] clearPinBlock() {
        String p = pin == null ? "" : pin;
        StringBuilder a = new StringBuilder(String.format("%02d", p.length())).append(p);
        while (a.length() < 16) a.append('F');
        String pn = pan();
        String acct = "0000" + pn.substring(Math.max(0, pn.length() - 13), pn.length() - 1);
        while (acct.length() < 16) acct = "0" + acct;
        byte[] x = hex(a.toString());
        byte[] y = hex(acct.substring(acct.length() - 16));
        for (int k = 0; k < 8; k++) x[k] ^= y[k];
        return x;
    }

    /** The PIN block encrypted under a reader's PIN key (8 or 16 bytes, DES or 3DES, ECB). */
    public static byte[] encryptedPinBlock(byte[] pinKey) {
        return des(pinKey, clearPinBlock(), true);
    }

    /** DES (8-byte key) or 3DES (16/24-byte key) in ECB mode, without padding. */
    public static byte[] des(byte[] key, byte[] data, boolean encrypt) {
        try {
            byte[] k = key;
            String alg = "DES";
            if (key.length == 16) {
                k = new byte[24];
                System.arraycopy(key, 0, k, 0, 16);
                System.arraycopy(key, 0, k, 16, 8);
            }
            if (k.length == 24) alg = "DESede";
            Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, alg));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}

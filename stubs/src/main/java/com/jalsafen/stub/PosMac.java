/*
 * Stand-in support, not part of any SDK: the UnionPay POS "ECB" MAC that a card reader computes
 * with the MAC key loaded into it, and that the stand-in server checks. XOR of the 8-byte blocks
 * (zero-padded), its 16 hex digits as ASCII, 3DES/DES of the first 8 XOR the last 8 under the key,
 * again; the MAC is the first 8 hex digits of the result, as 8 ASCII characters. Reader stand-ins
 * call mac(key, data) with the bytes the app hands them (extra zero blocks change nothing).
 */
package com.jalsafen.stub;

import java.nio.charset.StandardCharsets;

public final class PosMac {
    private PosMac() {
    }

    public static String mac(byte[] key, byte[] data) {
        byte[] x = new byte[8];
        for (int i = 0; i < data.length; i++) {
            x[i % 8] ^= data[i];
        }
        byte[] ascii = hex(x).getBytes(StandardCharsets.US_ASCII);
        byte[] left = new byte[8];
        byte[] right = new byte[8];
        System.arraycopy(ascii, 0, left, 0, 8);
        System.arraycopy(ascii, 8, right, 0, 8);
        byte[] e = CardHolder.des(key, left, true);
        for (int i = 0; i < 8; i++) {
            e[i] ^= right[i];
        }
        return hex(CardHolder.des(key, e, true)).substring(0, 8);
    }

    /** mac() of data given as hex digits. */
    public static String macOfHex(byte[] key, String hexData) {
        return mac(key, CardHolder.hex(hexData.length() % 2 == 0 ? hexData : hexData + "0"));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte v : b) {
            sb.append(String.format("%02X", v & 0xFF));
        }
        return sb.toString();
    }
}

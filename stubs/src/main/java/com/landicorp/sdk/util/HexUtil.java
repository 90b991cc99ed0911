/*
 * Stand-in for the Landi SDK's com.landicorp.sdk.util.HexUtil: hex text to bytes and back.
 */
package com.landicorp.sdk.util;

public class HexUtil {
    public static byte[] fromHex(String hex) {
        String s = hex.length() % 2 == 0 ? hex : "0" + hex;
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Same as fromHex. */
    public static byte[] toHexBytes(String hex) {
        return fromHex(hex);
    }

    public static String toHexString(byte[] b, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(String.format("%02X", b[i] & 0xff));
        return s.toString();
    }
}

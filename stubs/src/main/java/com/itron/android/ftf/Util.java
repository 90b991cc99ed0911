/*
 * Stand-in for the itron SDK's com.itron.android.ftf.Util: hex and date helpers that the IC device layer calls.
 */
package com.itron.android.ftf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Util {
    private Util() {
    }

    public static byte[] hexStringToByteArray(String s) {
        return HexToBin(s);
    }

    public static byte[] HexToBin(String s) {
        if (s == null) return null;
        if (s.length() % 2 != 0) s = "0" + s;
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String BinToHex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) sb.append(String.format("%02X", b[i] & 0xff));
        return sb.toString();
    }

    public static String BinToHex(byte[] b) {
        return b == null ? null : BinToHex(b, 0, b.length);
    }

    /** yyMMdd */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
    }

    /** HHmmss */
    public static String getCurrentTime() {
        return new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
    }

    /** "00011000" -> 0x18 */
    public static int binaryStr2Byte(String bits) {
        return Integer.parseInt(bits, 2) & 0xff;
    }
}

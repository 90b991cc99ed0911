/* Stand-in for the Newland ME SDK's ISOUtils: hex, BCD and padding helpers. */
package com.newland.mtype.util;

import com.newland.mtype.tlv.TLVPackage;

import java.nio.charset.StandardCharsets;

public final class ISOUtils {
    private ISOUtils() {
    }

    public static TLVPackage newTlvPackage() {
        return new TLVPackage();
    }

    public static byte[] hex2byte(String s) {
        if (s.length() % 2 != 0) s = "0" + s;
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** The bytes as text, one character a byte. */
    public static String dumpString(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /** The number held in len BCD digits from offset (padLeft: an odd count starts at the low nibble). */
    public static int bcdToInt(byte[] b, int offset, int len, boolean padLeft) {
        if (b == null) return 0;
        String digits = Dump.getHexDump(b).replace(" ", "");
        int start = offset * 2 + (padLeft && len % 2 == 1 ? 1 : 0);
        int end = Math.min(digits.length(), start + len);
        String d = start < end ? digits.substring(start, end) : "0";
        return d.matches("[0-9]+") ? Integer.parseInt(d) : Integer.parseInt(d, 16);
    }

    public static byte[] padLeft(byte[] data, int len, byte pad) {
        if (data.length >= len) return data;
        byte[] out = new byte[len];
        for (int i = 0; i < len - data.length; i++) out[i] = pad;
        System.arraycopy(data, 0, out, len - data.length, data.length);
        return out;
    }

    /** The value in as few bytes as it needs (at least one), most significant first. */
    public static byte[] intToBytes(int value, boolean littleEndian) {
        int n = 1;
        while (n < 4 && (value >>> (8 * n)) != 0) n++;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            int shift = littleEndian ? 8 * i : 8 * (n - 1 - i);
            out[i] = (byte) (value >>> shift);
        }
        return out;
    }
}

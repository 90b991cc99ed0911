/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.util.Misc: text of bytes for logs.
 */
package com.mf.mpos.util;

public class Misc {
    public static String BytesToStr(byte[] b) {
        return b == null ? "" : new String(b);
    }

    public static String hex2asc(byte[] b) {
        if (b == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte v : b) sb.append(String.format("%02X", v & 0xff));
        return sb.toString();
    }
}

/* Stand-in for the Newland ME SDK's Dump: bytes as spaced hex. */
package com.newland.mtype.util;

public final class Dump {
    private Dump() {
    }

    public static String getHexDump(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; data != null && i < data.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}

/*
 * Stand-in for the Landi SDK's com.landicorp.robert.comm.util.HexDump: byte lists and hex dumps.
 */
package com.landicorp.robert.comm.util;

import java.util.List;

public class HexDump {
    public static byte[] toByteArray(List<Byte> bytes) {
        byte[] b = new byte[bytes.size()];
        for (int i = 0; i < b.length; i++) b[i] = bytes.get(i);
        return b;
    }

    public static String toHexString(byte[] b, boolean spaced) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) {
            if (spaced && s.length() > 0) s.append(' ');
            s.append(String.format("%02X", v & 0xff));
        }
        return s.toString();
    }
}

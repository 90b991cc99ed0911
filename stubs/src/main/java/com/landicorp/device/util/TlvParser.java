/*
 * Stand-in for the Landi SDK's com.landicorp.device.util.TlvParser: BER-TLV items of a byte block by tag.
 */
package com.landicorp.device.util;

import java.util.Hashtable;

public class TlvParser {
    public static Hashtable<String, TlvData> parse(byte[] data) {
        Hashtable<String, TlvData> items = new Hashtable<String, TlvData>();
        int i = 0;
        while (data != null && i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                }
            }
            String tag = com.landicorp.sdk.util.HexUtil.toHexString(java.util.Arrays.copyOfRange(data, start, i), i - start);
            if (i >= data.length) break;
            int len = data[i++] & 0xff;
            if (len > 0x80) {
                int k = len - 0x80;
                len = 0;
                for (int j = 0; j < k && i < data.length; j++) len = (len << 8) | (data[i++] & 0xff);
            }
            len = Math.min(len, data.length - i);
            byte[] v = new byte[len];
            System.arraycopy(data, i, v, 0, len);
            i += len;
            items.put(tag, new TlvData(tag, v));
        }
        return items;
    }
}

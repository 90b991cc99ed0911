/*
 * Stand-in for the Landi SDK's com.landicorp.sdk.util.TlvEncoder: BER-TLV encoding of a list of items.
 */
package com.landicorp.sdk.util;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class TlvEncoder {
    public static byte[] encode(List<? extends TlvData> items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TlvData t : items) {
            byte[] tag = HexUtil.fromHex(t.getTag());
            out.write(tag, 0, tag.length);
            int n = t.getLength();
            if (n < 0x80) {
                out.write(n);
            } else if (n < 0x100) {
                out.write(0x81);
                out.write(n);
            } else {
                out.write(0x82);
                out.write(n >> 8);
                out.write(n & 0xff);
            }
            out.write(t.getValue(), 0, n);
        }
        return out.toByteArray();
    }
}

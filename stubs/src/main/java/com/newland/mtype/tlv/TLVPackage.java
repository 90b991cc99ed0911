/* Stand-in for the Newland ME SDK's TLVPackage: BER-TLV items, in the order appended. */
package com.newland.mtype.tlv;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tags are keyed by their raw bytes as an int, so 9F26 is 0x9F26; a repeated tag keeps its first
 * place but takes the last value.
 */
public class TLVPackage {
    private final Map<Integer, byte[]> items = new LinkedHashMap<Integer, byte[]>();

    public void append(int tag, byte[] value) {
        items.put(tag, value == null ? new byte[0] : value);
    }

    public byte[] getValue(int tag) {
        return items.get(tag);
    }

    public void unpack(byte[] data) {
        int i = 0;
        while (i < data.length) {
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                int b;
                do {
                    b = data[i++] & 0xFF;
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n; k++) len = (len << 8) | (data[i++] & 0xFF);
            }
            byte[] v = new byte[len];
            System.arraycopy(data, i, v, 0, len);
            i += len;
            items.put(tag, v);
        }
    }

    public byte[] pack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> e : items.entrySet()) {
            int tag = e.getKey();
            if (tag > 0xFFFF) out.write(tag >> 16);
            if (tag > 0xFF) out.write((tag >> 8) & 0xFF);
            out.write(tag & 0xFF);
            int len = e.getValue().length;
            if (len > 0xFF) {
                out.write(0x82);
                out.write(len >> 8);
            } else if (len > 0x7F) {
                out.write(0x81);
            }
            out.write(len & 0xFF);
            out.write(e.getValue(), 0, len);
        }
        return out.toByteArray();
    }
}

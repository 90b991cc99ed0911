/*
 * Converts raw EMV bytes to a map of hex tag to hex value and back: parse reads tag, length and
 * value in turn, and build writes each non-null entry the same way, in map order.
 */
package com.dralero.mpos.util;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BER-TLV of EMV data: tags and values as hex text, in order.
 */
public final class TlvUtil {

	private TlvUtil() {
	}

	public static Map<String, String> parse(byte[] data) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		int i = 0;
		while (i < data.length) {
			int start = i;
			if (data[i] == 0 || data[i] == (byte) 0xFF) {
				i++;
				continue;
			}
			// When the low five bits are all set, more tag bytes follow, up to the first byte
			// without the top bit; e.g. 9F 02 is one two-byte tag.
			if ((data[i++] & 0x1F) == 0x1F) {
				while (i < data.length && (data[i] & 0x80) != 0) i++;
				i++;
			}
			if (i >= data.length) break;
			String tag = HexUtil.bytesToHex(ByteUtil.subArray(data, start, i - start));
			int len = data[i++] & 0xff;
			if (len > 0x80) {
				// For 81 or 82 the low bits count the length bytes that follow; e.g. 82 01 10
				// gives 272.
				int n = len & 0x7f;
				len = 0;
				for (int k = 0; k < n; k++) len = (len << 8) | (data[i++] & 0xff);
			}
			len = Math.min(len, data.length - i);
			m.put(tag, HexUtil.bytesToHex(ByteUtil.subArray(data, i, len)));
			i += len;
		}
		return m;
	}

	public static byte[] build(Map<String, String> tags) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : tags.entrySet()) {
			if (e.getValue() == null) continue;
			byte[] t = HexUtil.toBytes(e.getKey());
			byte[] v = HexUtil.toBytes(e.getValue());
			out.write(t, 0, t.length);
			// E.g. a 200-byte value is written as 81 C8, and a 300-byte one as 82 01 2C.
			if (v.length > 0xff) {
				out.write(0x82);
				out.write(v.length >> 8);
				out.write(v.length);
			} else if (v.length > 0x7f) {
				out.write(0x81);
				out.write(v.length);
			} else {
				out.write(v.length);
			}
			out.write(v, 0, v.length);
		}
		return out.toByteArray();
	}
}

/*
 * Converts between bytes and hex text; the four to-hex names share one implementation.
 */
package com.dralero.mpos.util;

/**
 * Hex text of bytes and back (upper case).
 */
public final class HexUtil {

	private HexUtil() {
	}

	public static String bytesToHex(byte[] b) {
		if (b == null) return "";
		StringBuilder sb = new StringBuilder();
		// Masking keeps each value in 0..255, so every byte yields two digits, e.g. -1 gives FF.
		for (byte v : b) sb.append(String.format("%02X", v & 0xff));
		return sb.toString();
	}

	public static String a(byte[] b) {
		return bytesToHex(b);
	}

	public static String encode(byte[] b) {
		return bytesToHex(b);
	}

	public static String toHexString(byte[] b) {
		return bytesToHex(b);
	}

	/** Bytes of hex text (odd length: a leading 0). */
	public static byte[] toBytes(String s) {
		if (s == null) return null;
		// A leading 0 evens the length, e.g. "ABC" gives 0A BC; non-hex characters throw
		// NumberFormatException.
		if (s.length() % 2 != 0) s = "0" + s;
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}

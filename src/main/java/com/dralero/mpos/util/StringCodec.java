/*
 * Codec for the reader protocol: hex through HexUtil, BCD amounts, GBK text and big-endian ints.
 */
package com.dralero.mpos.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Text, hex, BCD and number conversions of the ST reader protocol.
 */
public final class StringCodec {

	private static final Charset GBK = Charset.forName("GBK");

	private StringCodec() {
	}

	public static String bytesToHex(byte[] b) {
		return HexUtil.bytesToHex(b);
	}

	public static byte[] hexToBytes(String s) {
		return HexUtil.toBytes(s);
	}

	public static byte[] toBytes(String hex) {
		return HexUtil.toBytes(hex);
	}

	/** BCD of a decimal digit string ("000016" gives 00 00 16). */
	public static byte[] a(String digits) {
		return HexUtil.toBytes(digits);
	}

	/** A 12-digit amount in fen as 6 BCD bytes ("100" gives 00 00 00 00 01 00). */
	public static byte[] encodeAmount(String amount) {
		// Left-pads with zeros and keeps the last 12 digits, so a longer amount loses its leading
		// digits, e.g. "1234567890123" keeps "234567890123".
		String s = "000000000000" + amount;
		return HexUtil.toBytes(s.substring(s.length() - 12));
	}

	/** Text (GBK) of all the bytes. */
	public static String decode(byte[] b) throws UnsupportedEncodingException {
		return new String(b, "GBK");
	}

	/** Text (GBK) of bytes, up to the first zero byte. */
	public static String toText(byte[] b) {
		if (b == null) return null;
		int n = 0;
		while (n < b.length && b[n] != 0) n++;
		return new String(b, 0, n, GBK);
	}

	public static String bytesToString(byte[] b) {
		return new String(b, GBK);
	}

	/** Big-endian. */
	public static int bytesToInt(byte[] b) {
		int v = 0;
		// Each byte shifts in 8 bits, so more than 4 bytes overflow and only the last 4 remain;
		// e.g. {01, 02} gives 258.
		for (byte x : b) v = (v << 8) | (x & 0xff);
		return v;
	}

	/** 4 bytes, big-endian. */
	public static byte[] intToBytes(int v) {
		// Inverse of bytesToInt for 4 bytes, e.g. 258 gives 00 00 01 02.
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	/** Logs the bytes as hex. */
	public static void dump(byte[] b) {
		Log2.debug(bytesToHex(b));
	}
}

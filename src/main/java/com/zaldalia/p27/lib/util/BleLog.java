/*
 * Thin static wrappers over android.util.Log, plus hex and byte helpers; the private constructor
 * keeps the class from being instantiated.
 */
package com.zaldalia.p27.lib.util;

import android.util.Log;

/**
 * Logging and the byte/hex conversions of the P27 reader library.
 */
public final class BleLog {

	private BleLog() {
	}

	/**
	 * String.valueOf turns a null message into the text "null", so each of the four loggers hands
	 * Log a non-null string.
	 */
	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/** Upper-case hex of the bytes; "" for null. */
	public static String toHex(byte[] b) {
		if (b == null) return "";
		StringBuilder sb = new StringBuilder();
		// Masking with 0xff stops negative bytes from sign-extending, so -1 prints as "FF" and
		// every byte gives exactly two digits.
		for (byte v : b) sb.append(String.format("%02X", v & 0xff));
		return sb.toString();
	}

	public static String toHexString(byte[] b) {
		return toHex(b);
	}

	public static String bytesToHex(byte[] b) {
		return toHex(b);
	}

	/** Bytes of a hex string (odd length: a leading 0); null for null. */
	public static byte[] hexToBytes(String s) {
		if (s == null) return null;
		if (s.length() % 2 != 0) s = "0" + s;
		byte[] b = new byte[s.length() / 2];
		// Each pair of digits is parsed in base 16, so "ABC" becomes "0ABC" and yields 0x0A, 0xBC;
		// a pair that is not hex throws NumberFormatException.
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static char toChar(byte b) {
		return (char) (b & 0xff);
	}

	/** A reversed copy. */
	public static byte[] reverse(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
		return r;
	}
}

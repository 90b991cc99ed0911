/*
 * Short-named hex helpers that delegate to HexUtil: upper-case output, "" for null, and odd input
 * padded with a leading 0.
 */
package com.dralero.mpos.b;

import com.dralero.mpos.util.HexUtil;

/**
 * Hex of the ST reader library: a(bytes) is the hex text, b(text) the bytes.
 */
public final class b {

	private b() {
	}

	public static String a(byte[] data) {
		return HexUtil.bytesToHex(data);
	}

	public static byte[] b(String hex) {
		return HexUtil.toBytes(hex);
	}
}

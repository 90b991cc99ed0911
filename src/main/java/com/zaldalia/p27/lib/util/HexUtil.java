/*
 * Delegates to BleLog.toHex, so null gives "" and each byte gives two upper-case digits.
 */
package com.zaldalia.p27.lib.util;

/**
 * Hex text of bytes, for logs.
 */
public final class HexUtil {

	private HexUtil() {
	}

	public static String toHexString(byte[] b) {
		return BleLog.toHex(b);
	}
}

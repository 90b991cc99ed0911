package com.zaldalia.p27.lib.e;

/**
 * Byte helper of the P27 reader library: b(bytes) is the upper-case hex text of a MAC the reader returned.
 */
public final class a_2 {

	private a_2() {
	}

	public static String b(byte[] bytes) {
		return com.zaldalia.p27.lib.util.BleLog.toHex(bytes);
	}
}

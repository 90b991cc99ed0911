/*
 * Builds the clear PIN field that the reader encrypts.
 */
package com.zaldalia.p27.lib.util;

/**
 * Helpers of the P27 reader protocol.
 */
public final class BleUtil {

	private BleUtil() {
	}

	/**
	 * The PIN field the reader encrypts: "0", the PIN length and the PIN, padded with F to 16 hex
	 * digits (ISO 9564 format 0 before the PAN is applied). "123456" gives "06123456FFFFFFFF".
	 */
	public static String formatPinBlock(String pin) {
		// %02d writes the length as two digits, so "1234" gives "041234FFFFFFFFFF"; a PIN longer
		// than 14 digits gets no padding and the result is longer than 16.
		StringBuilder sb = new StringBuilder(String.format("%02d", pin.length())).append(pin);
		while (sb.length() < 16) sb.append('F');
		return sb.toString();
	}
}

/*
 * Two values fixed in the constructor and returned unchanged by the getters, so an instance can be
 * shared freely.
 */
package com.jalsafen.utils.iso8583.codec;

/**
 * A TLV length read from hex text: the length in bytes and the cursor just past the length.
 */
public class ParsedLength {
	private final int length;
	private final int cursor;

	public ParsedLength(int length, int cursor) {
		this.length = length;
		this.cursor = cursor;
	}

	public int getLength() {
		return length;
	}

	public int getCursor() {
		return cursor;
	}
}

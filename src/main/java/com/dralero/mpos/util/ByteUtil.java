/*
 * Array helpers that always return new arrays.
 */
package com.dralero.mpos.util;

/**
 * Pieces and joins of byte arrays.
 */
public final class ByteUtil {

	private ByteUtil() {
	}

	/**
	 * Throws when offset plus length runs past b, as System.arraycopy does; e.g. length 3 at
	 * offset 2 needs b.length of at least 5.
	 */
	public static byte[] subArray(byte[] b, int offset, int length) {
		byte[] r = new byte[length];
		System.arraycopy(b, offset, r, 0, length);
		return r;
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** a with one byte added at the end (a may be null). */
	public static byte[] append(byte[] a, byte b) {
		// A null a becomes empty, so append(null, 7) gives {7}.
		return concat(a == null ? new byte[0] : a, new byte[] { b });
	}
}

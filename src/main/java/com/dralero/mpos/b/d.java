/*
 * Same hex-to-bytes conversion as HexUtil.toBytes, including null in, null out.
 */
package com.dralero.mpos.b;

import com.dralero.mpos.util.HexUtil;

/**
 * Bytes of hex text (the data the screens hand to the reader for a MAC, the key halves).
 */
public final class d {

	private d() {
	}

	public static byte[] a(String hex) {
		return HexUtil.toBytes(hex);
	}
}

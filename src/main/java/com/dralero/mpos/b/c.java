/*
 * Forwards one message to Log2.debug under the tag MPOS.
 */
package com.dralero.mpos.b;

import com.dralero.mpos.util.Log2;

/**
 * Debug log of the ST reader library.
 */
public final class c {

	private c() {
	}

	public static void a(String msg) {
		Log2.debug(msg);
	}
}

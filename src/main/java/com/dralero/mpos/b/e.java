/*
 * Builds EMV TLV bytes from a tag-to-value map via TlvUtil, passing on its exceptions.
 */
package com.dralero.mpos.b;

import com.dralero.mpos.util.TlvUtil;

import java.util.Map;

/**
 * TLV bytes of EMV tags (tag and value as hex text).
 */
public final class e {

	private e() {
	}

	public static byte[] a(Map<String, String> tags) throws Exception {
		return TlvUtil.build(tags);
	}
}

package com.zaldalia.p27.lib.swiper;

/**
 * The IC card's field 55 data as TLV bytes.
 */
public class TlvData {
	private final byte[] tlvBytes;

	public TlvData(byte[] tlvBytes) {
		this.tlvBytes = tlvBytes;
	}

	public byte[] getTlvBytes() {
		return tlvBytes;
	}
}

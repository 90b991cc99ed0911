package com.zaldalia.p27.lib.swiper;

/**
 * The IC card's field 55 data.
 */
public class IcCardData {
	private byte[] data;

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}

package com.newland.controller.common;

/** A key block split into its key data and its check value. */
public class DataAndKCV {

	private final byte[] data;
	private final byte[] kcv;

	public DataAndKCV(byte[] data, byte[] kcv) {
		this.data = data;
		this.kcv = kcv;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getKCV() {
		return kcv;
	}
}

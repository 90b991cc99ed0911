/*
 * Request whose field-4 payload is a prebuilt byte array; it also stores a purchase time that
 * getPurchaseTime exposes but the payload does not include.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

import java.util.Arrays;

public class RequestSignPicBean extends Iso8583MessageBase {
	private byte[] msg8583;
	private String purchaseTime;

	@Override
	public byte[] generateField4Data() {
		// Returns the array passed to setData itself, not a copy, and null before setData.
		return msg8583;
	}

	public RequestSignPicBean() {
	}

	public String getPurchaseTime() {
		return purchaseTime;
	}

	public void setData(byte[] msg8583, String purchaseTime) {
		this.msg8583 = msg8583;
		this.purchaseTime = purchaseTime;
	}

	/**
	 * Arrays.toString prints every byte value, so a long message gives long output.
	 */
	@Override
	public String toString() {
		return "RequestSignPicBean [msg8583=" + Arrays.toString(msg8583)
				+ ", purchaseTime=" + purchaseTime + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}
}

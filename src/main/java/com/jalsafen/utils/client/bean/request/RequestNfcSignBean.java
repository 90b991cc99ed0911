/*
 * Request whose field-4 payload is the signature byte array passed to setData; it returns that
 * same array, and null before setData.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestNfcSignBean extends Iso8583MessageBase {
	private int businessType;
	private byte[] signPicData;

	@Override
	public byte[] generateField4Data() {
		return signPicData;
	}

	public void setData(byte[] signPicData,int businessType) {
		this.businessType = businessType;
		this.signPicData = signPicData;
	}
}

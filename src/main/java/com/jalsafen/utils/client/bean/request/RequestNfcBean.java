/*
 * Request carrying card info text and a business type as "info|type" field-4 bytes.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestNfcBean extends Iso8583MessageBase {
	/**
	 * Starts as an empty string, so before setData runs the payload is "|0".
	 */
	private String cardInfo="";
	private int businessType;
	public String errRes;

	@Override
	public byte[] generateField4Data() {
		return new StringBuffer().append(cardInfo).append("|")
				.append(businessType).toString().getBytes();
	}

	public void setData(String cardInfo, int businessType) {
		this.businessType = businessType;
		this.cardInfo = cardInfo;
	}

	@Override
	public String toString() {
		return "RequestNfcBean [cardInfo=" + cardInfo + ", businessType="
				+ businessType + "]";
	}
}

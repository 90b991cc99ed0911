/*
 * Request whose field-4 payload is only the order number as bytes.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestGetSignBean extends Iso8583MessageBase {
	private String orderNo;

	@Override
	public byte[] generateField4Data() {
		// setData must supply a non-null order number first, or getBytes throws
		// NullPointerException.
		return orderNo.getBytes();
	}

	public RequestGetSignBean() {
	}

	public void setData(String orderNo) {
		this.orderNo = orderNo;
	}

	@Override
	public String toString() {
		return "RequestGetSignBean [orderNo=" + orderNo + ", field5="
				+ field5 + ", operatorCode=" + operatorCode + ", loginKey="
				+ loginKey + ", macKey=" + macKey + "]";
	}
}

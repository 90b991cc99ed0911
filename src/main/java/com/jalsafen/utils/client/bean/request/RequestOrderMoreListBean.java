/*
 * Request sending an order id and a terminal code as "orderId|terminalCode" in the field-4
 * payload.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestOrderMoreListBean extends Iso8583MessageBase {
	private String orderId;
	private String terminalCode;

	@Override
	public byte[] generateField4Data() {
		// The order id always comes first, so swapping the setData arguments swaps them in the
		// payload; null values appear as the text null.
		return new StringBuffer().append(orderId).append("|")
				.append(terminalCode).toString().getBytes();
	}

	public RequestOrderMoreListBean() {
		super();
	}

	public void setData(String orderId, String terminalCode) {
		this.orderId = orderId;
		this.terminalCode = terminalCode;
	}

	/**
	 * Also prints the inherited field5, operatorCode, loginKey and macKey.
	 */
	@Override
	public String toString() {
		return "RequestOrderMoreListBean [orderId=" + orderId
				+ ", terminalCode=" + terminalCode + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}
}

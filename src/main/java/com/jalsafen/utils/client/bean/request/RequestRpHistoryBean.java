/*
 * Request pairing a terminal code and a credit card number as "terminal|card" field-4 bytes.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestRpHistoryBean extends Iso8583MessageBase {
	private String terminalCode;
	private String creditNo;

	@Override
	public byte[] generateField4Data() {
		// Null fields become the text null rather than causing an exception.
		return new StringBuffer().append(terminalCode).append("|")
				.append(creditNo).toString().getBytes();
	}

	public RequestRpHistoryBean() {

	}

	public void setData(String terminalCode, String creditNo) {
		this.terminalCode = terminalCode;
		this.creditNo = creditNo;
	}

	/**
	 * Prints only the two request fields, not the inherited ones.
	 */
	@Override
	public String toString() {
		return "RequestRpHistoryBean [terminalCode=" + terminalCode
				+ ", creditNo=" + creditNo + "]";
	}
}

/*
 * Request whose field-4 payload is the terminal code as bytes.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestOrderListBean extends Iso8583MessageBase {
	private String terminalCode;

	@Override
	public byte[] generateField4Data() {
		// Calling toString on a String returns the same string, so this equals
		// terminalCode.getBytes(); a null code throws NullPointerException.
		return terminalCode.toString().getBytes();
	}

	public RequestOrderListBean() {

	}

	public void setData(String terminalCode) {
		this.terminalCode = terminalCode;
	}

	@Override
	public String toString() {
		return "RequestOrderListBean [terminalCode=" + terminalCode
				+ ", field5=" + field5 + ", operatorCode=" + operatorCode
				+ ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}

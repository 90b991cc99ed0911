/*
 * Request that passes an already-built byte array through unchanged as its field-4 payload.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

import java.util.Arrays;

public class RequestTransBean extends Iso8583MessageBase {
	private byte[] msg8583;

	@Override
	public byte[] generateField4Data() {
		// Returns the same array reference given to setData, or null if it was never set.
		return msg8583;
	}

	public RequestTransBean() {

	}

	public void setData(byte[] msg8583) {
		this.msg8583 = msg8583;
	}

	@Override
	public String toString() {
		return "RequestTransBean [msg8583=" + Arrays.toString(msg8583)
				+ ", field5=" + field5 + ", operatorCode=" + operatorCode
				+ ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}

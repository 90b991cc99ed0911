/*
 * Request whose field-4 payload is just the terminal code, encoded as default-charset bytes.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

/**
 * 绑定信用卡用户操作参数
 * 
 */
public class RequestBindCCBean extends Iso8583MessageBase {
	private String terminalCode;

	@Override
	public byte[] generateField4Data() {
		// Throws NullPointerException unless setData was called first with a non-null code.
		return terminalCode.getBytes();
	}

	public RequestBindCCBean() {

	}

	public void setData(String terminalCode) {
		this.terminalCode = terminalCode;
	}
}

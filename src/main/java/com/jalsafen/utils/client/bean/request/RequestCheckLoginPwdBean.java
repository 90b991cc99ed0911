/*
 * Request sending a password and an order number as "pwd|orderNo" in the field-4 payload, both
 * filled by setData.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestCheckLoginPwdBean extends Iso8583MessageBase {
	private String pwd;
	private String orderNo;

	@Override
	public byte[] generateField4Data() {
		// Null fields are appended as the text null, so an unset order number gives "pwd|null".
		StringBuffer buf = new StringBuffer();
		buf.append(pwd);
		buf.append("|");
		buf.append(orderNo);
		return buf.toString().getBytes();
	}

	public void setData(String pwd, String orderNo) {
		this.pwd = pwd;
		this.orderNo = orderNo;
	}

	@Override
	public String toString() {
		return "RequestCheckLoginPwdBean [pwd=" + pwd + ", field5="
				+ field5 + ", operatorCode=" + operatorCode + ", loginKey="
				+ loginKey + ", macKey=" + macKey + "]";
	}
}

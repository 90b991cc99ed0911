/*
 * Login request that joins the user name and password as "user|password" default-charset bytes for
 * field 4.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestLefuTongLoginBean extends Iso8583MessageBase {
	private String userName;
	private String password;

	@Override
	public byte[] generateField4Data() {
		// Null values are appended as the text null instead of throwing.
		return new StringBuffer().append(userName).append("|").append(password)
				.toString().getBytes();
	}
	
	public RequestLefuTongLoginBean(){
		super();
	}


	public void setData(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Also prints the inherited field5, operatorCode, loginKey and macKey.
	 */
	@Override
	public String toString() {
		return "RequestLefuTongLoginBean [userName=" + userName + ", password="
				+ password + ", field5=" + field5 + ", operatorCode="
				+ operatorCode + ", loginKey=" + loginKey + ", macKey="
				+ macKey + "]";
	}
}

/*
 * Bank branch entry made of a name, a CNAPS number and a clearing bank number.
 */
package com.jalsafen.utils.client.bean;

public class SubBank {
	public String subBankName;
	public String cnapsNo;
	public String clearingBankNo;

	/**
	 * Argument order is cnapsNo, then name, then clearingBankNo, which differs from the field
	 * order.
	 */
	public SubBank(String cnapsNo, String subBankName, String clearingBankNo) {
		this.cnapsNo = cnapsNo;
		this.subBankName = subBankName;
		this.clearingBankNo = clearingBankNo;
	}
}

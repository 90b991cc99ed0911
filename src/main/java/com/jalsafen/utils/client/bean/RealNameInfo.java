/*
 * Eight strings; the three status fields are kept apart, one each for check, credit and debit.
 */
package com.jalsafen.utils.client.bean;

/**
 * 实名认证资料与审核状态
 */
public class RealNameInfo {
	public String bankAccountName;
	public String IDCard;
	public String bankCode;
	public String debitCardNo;
	public String phoneNo;
	public String checkStatus;
	public String creditStatus;
	public String debitStatus;
}

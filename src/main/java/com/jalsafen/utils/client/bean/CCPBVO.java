/*
 * Five public string fields, with amounts and times kept as text.
 */
package com.jalsafen.utils.client.bean;

/**
 * 一条信用卡还款记录
 */
public class CCPBVO {
	public String id;
	public String creditCardNo;
	public String paybackAmount;
	public String createTime;
	public String status;
}

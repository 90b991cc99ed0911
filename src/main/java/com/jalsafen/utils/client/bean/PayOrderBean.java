/*
 * Six string fields; amount and date are text, and failReason may stay null.
 */
package com.jalsafen.utils.client.bean;

/**
 * 一笔付款单
 */
public class PayOrderBean {
	public String remitAmount;
	public String remitBillStatus;
	public String billStatusDesc;
	public String lastUpdateDate;
	public String failReason;
	public String cardNum;
}

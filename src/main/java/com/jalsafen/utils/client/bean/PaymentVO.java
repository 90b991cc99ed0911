/*
 * Eight strings per record; totalResult sits on every record, not on the list holder.
 */
package com.jalsafen.utils.client.bean;

/**
 * 一条结算记录
 */
public class PaymentVO {
	public String settleId;
	public String payAmount;
	public String settleAmount;
	public String settleFee;
	public String settleDate;
	public String status;
	public String failMessage;
	public String totalResult;
}

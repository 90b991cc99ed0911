/*
 * Four string fields; the amount and the time stay text.
 */
package com.jalsafen.utils.client.bean;

/**
 * 一条手机充值记录
 */
public class MRHistoryBean {
	public String chargeStatus;
	public String phoneNo;
	public String createTime;
	public String rechargeAmount;
}

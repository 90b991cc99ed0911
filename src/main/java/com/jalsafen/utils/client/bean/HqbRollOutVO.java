/*
 * Four string fields: code, amount, time and status, all kept as text.
 */
package com.jalsafen.utils.client.bean;

/**
 * 活期宝一条转出记录
 */
public class HqbRollOutVO {
	public String orderCode;
	public String amount;
	public String createTime;
	public String orderStatus;
}

/*
 * Serializable order with thirteen string fields, including realCardNo beside cardNo and icData
 * beside isIC; every value, amounts and flags included, is text.
 */
package com.jalsafen.utils.client.bean;

import java.io.Serializable;

/**
 * 一笔订单，可在界面之间传递
 */
public class Order implements Serializable {
	public String orderId;
	public String orderNo;
	public String cardNo;
	public String realCardNo;
	public String amount;
	public String orderTime;
	public String orderStatus;
	public String batchNo;
	public String traceNo;
	public String signStatus;
	public String businessType;
	public String isIC;
	public String icData;
}

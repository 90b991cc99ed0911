/*
 * Implements Serializable; orderList holds Order entries, which are Serializable too.
 */
package com.jalsafen.utils.client.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 待结算订单（以 "orders" 传给结算界面 Payment）
 */
public class OrderSettleListBean implements Serializable {
	public String waitSettleCount;
	public String watiSettleSum;
	public List<Order> orderList;
}

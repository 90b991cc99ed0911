package com.jalsafen.utils.client.bean;

import java.util.List;

/**
 * 待结算订单
 */
public class OrderSettleListBean {
	public String waitSettleCount;
	public String watiSettleSum;
	public List<Order> orderList;
}

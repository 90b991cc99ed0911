/*
 * One list of Order entries plus totals and limits, all kept as text strings.
 */
package com.jalsafen.utils.client.bean;

import java.util.List;

/**
 * 订单列表与当日统计
 */
public class OrderListBean {
	public String state;
	public String returnMsg;
	public String todayCount;
	public String todaySum;
	public String creditDayLeft;
	public String creditMonthLeft;
	public List<Order> orderList;
}

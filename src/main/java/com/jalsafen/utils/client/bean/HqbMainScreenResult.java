/*
 * Serializable holder of ten string fields; interest, income and amounts are kept as text, so any
 * arithmetic must parse them first.
 */
package com.jalsafen.utils.client.bean;

/**
 * 活期宝首页数据
 */
public class HqbMainScreenResult implements java.io.Serializable {
	public String totalInterest;
	public String yestodayInterest;
	public String totalAmount;
	public String tenThousandToday;
	public String incomeThisWeek;
	public String incomeThisMonth;
	public String autoStatus;
	public String transitBalance;
	public String investAmount;
	public String earningsTime;
}

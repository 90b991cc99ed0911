/*
 * A date and an amount, both kept as strings.
 */
package com.jalsafen.utils.client.bean;

/**
 * 活期宝一日收益
 */
public class HqbProfitVO {
	public String incomeDate;
	public String incomeAmount;
}

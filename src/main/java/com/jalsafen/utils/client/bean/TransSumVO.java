/*
 * One summary row: time, customer number and name, total amount and count, all as strings.
 */
package com.jalsafen.utils.client.bean;

public class TransSumVO {
	public String orderTime;
	public String customerNo;
	public String customerName;
	public String transAmount;
	public String transNum;
}

/*
 * Summary row of one order: id, status, transaction date and amount.
 */
package com.jalsafen.utils.client.bean;

public class SelfHelpOrderInfo {
	public String id;
	public String status;
	public String transDate;
	public String amount;
}

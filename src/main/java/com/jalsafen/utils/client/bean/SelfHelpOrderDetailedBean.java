/*
 * Serializable detail of one self-help order: amount and status, then risk, credit and payment
 * steps each with a flag, date or status, the fees and dates, and two separate result code and
 * message pairs.
 */
package com.jalsafen.utils.client.bean;

import java.io.Serializable;

public class SelfHelpOrderDetailedBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public String amount;
	public String status;
	public String isRisk;
	public String riskDate;
	public String isCredit;
	public String creditDate;
	public String payDate;
	public String payStatus;
	public String receiveAmount;
	public String resultMsg1;
	public String resultCode1;
	public String transFee;
	public String transDate;
	public String completeDate;
	public String resultCode;
	public String resultMsg;
	public String minute;
}

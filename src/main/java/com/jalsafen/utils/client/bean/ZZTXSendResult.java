/*
 * Result of one withdrawal request; the amounts are boxed Double, so any of them can be null and
 * then prints as null in toString, which leaves out factAmount and errMSG.
 */
package com.jalsafen.utils.client.bean;

public class ZZTXSendResult {
	public String PaymentDate;// 提现日期
	public Double transFee;
	public String name;
	public String cardNum;
	public Double CashWithdrawal;// 提现金额
	public Double DayRemainingSum;
	public Double factAmount; // 实际结算金额
	public String state;
	public String errMSG;

	@Override
	public String toString() {
		return "ZZTXSendResult [CashWithdrawal=" + CashWithdrawal
				+ ", cardNum=" + cardNum + ", name=" + name + ", PaymentDate="
				+ PaymentDate + ", transFee=" + transFee + ", DayRemainingSum="
				+ DayRemainingSum + ", state=" + state + "]";
	}

}

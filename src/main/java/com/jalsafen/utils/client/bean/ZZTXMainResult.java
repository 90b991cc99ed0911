/*
 * Account figures for a withdrawal, held as doubles that default to 0.0 when unset; toString
 * prints shopName and three amounts, but not handlerCode or todayTranSumAmount.
 */
package com.jalsafen.utils.client.bean;

public class ZZTXMainResult {
	public String shopName;
	public String handlerCode;
//	可提现金额基数：账户余额减去100或88    AccountAmount	
	public double AccountAmount; 
	public double AvailableCash;// 实际可提现金额
	public double DayRemainingSum;// 每日可提现上限剩余额度
	public double todayTranSumAmount;// 当日提现金额

	@Override
	public String toString() {
		return "ZZTXMainResult [shopName=" + shopName + ", AccountAmount="
				+ AccountAmount + ", AvailableCash=" + AvailableCash
				+ ", DayRemainingSum=" + DayRemainingSum + "]";
	}

}

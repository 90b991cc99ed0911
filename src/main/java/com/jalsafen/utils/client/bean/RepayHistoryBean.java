/*
 * One repayment record: amount, creation time and status, all kept as strings.
 */
package com.jalsafen.utils.client.bean;

import java.io.Serializable;

public class RepayHistoryBean implements Serializable {
	public String payBackAmount;// 金额
	public String createTime;// 时间
	public String status;// 状态
}

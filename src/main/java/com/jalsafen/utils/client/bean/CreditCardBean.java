package com.jalsafen.utils.client.bean;

/**
 * 绑定的信用卡
 */
public class CreditCardBean {
	public String bankName;
	public String cardNo;
}

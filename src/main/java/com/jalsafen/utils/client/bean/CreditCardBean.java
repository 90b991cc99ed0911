/*
 * Serializable pair of strings, bank name and card number, both null until set.
 */
package com.jalsafen.utils.client.bean;

/**
 * 绑定的信用卡
 */
public class CreditCardBean implements java.io.Serializable {
	public String bankName;
	public String cardNo;
}

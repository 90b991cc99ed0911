/*
 * The constructor takes the name first and the code second, the reverse of City.
 */
package com.jalsafen.utils.client.bean;

/**
 * 开户银行：名称与银行代码
 */
public class Bank {
	public String name;
	public String code;

	public Bank(String name, String code) {
		this.name = name;
		this.code = code;
	}
}

/*
 * The constructor takes the code first and the name second, the reverse of Bank.
 */
package com.jalsafen.utils.client.bean;

/**
 * 城市：代码与名称
 */
public class City {
	public String code;
	public String name;

	public City(String code, String name) {
		this.code = code;
		this.name = name;
	}
}

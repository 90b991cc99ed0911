/*
 * Pairs a display name with a code, both set once by the constructor.
 */
package com.jalsafen.utils.client.bean;

public class RegistProduct {
	public String name;
	public String code;
	public RegistProduct(String name, String code) {
		super();
		this.code = code;
		this.name = name;
	}
}

/*
 * Serializable selectable option with a name and an MCC; isSlect marks the selection, and neither
 * constructor sets isOpen, so it starts false.
 */
package com.jalsafen.utils.client.bean;

import java.io.Serializable;

/**
 * 交易方式
 */
public class TransFee implements Serializable {
	public String name;
	public String mcc;
	public boolean isSlect;
	public boolean isOpen;

	/**
	 * The no-arg constructor leaves both strings null and both flags false.
	 */
	public TransFee() {
	}

	public TransFee(String name, String mcc, boolean isSlect) {
		super();
		this.name = name;
		this.mcc = mcc;
		this.isSlect = isSlect;
	}

}

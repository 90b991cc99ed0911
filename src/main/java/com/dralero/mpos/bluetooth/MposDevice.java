/*
 * Mutable name-and-address bean; both stay null until set, and neither value is checked.
 */
package com.dralero.mpos.bluetooth;

/**
 * A reader a Bluetooth search found: its name and address.
 */
public class MposDevice {

	private String name;

	private String address;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}

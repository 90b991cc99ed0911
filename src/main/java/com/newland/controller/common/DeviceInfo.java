package com.newland.controller.common;

/** A Bluetooth reader found by a search: its name and its address. */
public class DeviceInfo {

	public String bluetoothName;
	public String address;

	public DeviceInfo(String name, String address) {
		this.bluetoothName = name;
		this.address = address;
	}
}

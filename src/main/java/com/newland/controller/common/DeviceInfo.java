package com.newland.controller.common;

/** A Bluetooth reader found by a search: its name and its address. */
public class DeviceInfo {

	public String name;
	public String address;

	public DeviceInfo(String name, String address) {
		this.name = name;
		this.address = address;
	}
}

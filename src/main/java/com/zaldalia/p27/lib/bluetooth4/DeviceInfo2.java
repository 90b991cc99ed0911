/*
 * Serializable holder for a device's name, address and RSSI. BleService fills it for type 0 scan
 * results, with the RSSI as text, and for type 6 InitOk replies with name and address only.
 */
package com.zaldalia.p27.lib.bluetooth4;

import java.io.Serializable;

public class DeviceInfo2 implements Serializable {
	private String name;
	private String address;
	private String rssi;

	public DeviceInfo2() {

	}

	public DeviceInfo2(String name, String address, String rssi) {
		this.name = name;
		this.address = address;
		this.rssi = rssi;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setRssi(String rssi) {
		this.rssi = rssi;
	}

	public void setAddress(String address) {
		this.address = address;
	}

}

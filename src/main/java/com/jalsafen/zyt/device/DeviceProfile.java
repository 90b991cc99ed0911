/*
 * Pairs a device model with its connection kind; the constructor leaves address and name null.
 */
package com.jalsafen.zyt.device;

public class DeviceProfile {

	public DeviceModel model;
	public ConnectionType connection;
	public String address;
	public String name;

	public DeviceProfile(DeviceModel model, ConnectionType connection) {
		this.model = model;
		this.connection = connection;
	}
}

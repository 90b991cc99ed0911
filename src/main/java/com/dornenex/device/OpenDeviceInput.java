/*
 * Mutable name-and-address bean for a Bluetooth reader.
 */
package com.dornenex.device;

/**
 * A reader to connect: its Bluetooth name and address. A search hands one to the caller per device found;
 * the caller passes it back to openDevice.
 */
public class OpenDeviceInput
{

	private String name;

	private String address;

	/**
	 * The no-argument form leaves both fields null until the setters run; openDevice receives
	 * whatever was set.
	 */
	public OpenDeviceInput()
	{
	}

	public OpenDeviceInput(String name, String address)
	{
		this.name = name;
		this.address = address;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

}

/*
 * Settable holder for a device's code, name, serial number, version, model and four boolean flags.
 * Only setters exist here, so nothing in this class reads the values back. The code is a boxed
 * Byte and may stay null when never set.
 */
package com.dornenex.device;

public class DeviceConfig
{

	private Byte code;

	private String name;

	private boolean flagA;

	private boolean flagB;

	private boolean flagC;

	private boolean flagD;

	private String serial;

	private String version;

	private String model;

	public void setCode(Byte code)
	{
		this.code = code;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setFlagA(boolean flagA)
	{
		this.flagA = flagA;
	}

	public void setSerial(String serial)
	{
		this.serial = serial;
	}

	public void setFlagB(boolean flagB)
	{
		this.flagB = flagB;
	}

	public void setModel(String model)
	{
		this.model = model;
	}

	public void setFlagC(boolean flagC)
	{
		this.flagC = flagC;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public void setFlagD(boolean flagD)
	{
		this.flagD = flagD;
	}

}

/*
 * Mutable wrapper around one byte array, stored by reference.
 */
package com.dornenex.device;

public class DataPacket
{

	private byte[] data;

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

}

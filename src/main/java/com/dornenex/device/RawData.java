/*
 * Immutable-reference wrapper holding a byte array given at construction.
 */
package com.dornenex.device;

public class RawData
{

	private byte[] data;

	public RawData(byte[] data)
	{
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

}

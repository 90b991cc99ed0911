/*
 * Immutable pair of the host's response code and hex data for the card.
 */
package com.dornenex.device;

/**
 * The host's answer handed back to the IC card: the response code (field 39) and the issuer data as hex
 * (field 55 of the answer, or null).
 */
public class OnlineData
{

	private final String icData;

	private final String hexData;

	/**
	 * The response code is stored in icData, so getIcData returns it.
	 */
	public OnlineData(String responseCode, String hexData)
	{
		this.icData = responseCode;
		this.hexData = hexData;
	}

	public String getIcData()
	{
		return icData;
	}

	public String getHexData()
	{
		return hexData;
	}

}

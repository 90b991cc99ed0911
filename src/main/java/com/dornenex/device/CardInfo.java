/*
 * Plain holder for one card's number, PIN and track text; the PIN has a setter but no getter.
 */
package com.dornenex.device;

public class CardInfo
{

	private String cardNo;
	private String pin;
	private String track;

	public String getCardNo()
	{
		return cardNo;
	}

	public void setCardNo(String cardNo)
	{
		this.cardNo = cardNo;
	}

	public String getTrack()
	{
		return track;
	}

	public void setPin(String pin)
	{
		this.pin = pin;
	}

	public void setTrack(String track)
	{
		this.track = track;
	}

}

package com.zaldalia.p27.lib.swiper;

/**
 * Parameters of an IC card read as the card screen fills them.
 */
public class PbocParams {
	public String amount;
	public String otherAmount;
	public boolean plainData;
	public boolean encryptIcData;
	public boolean encryptTrack;
	public String transDate;
	public String transTime;
	public byte transType;
}

package com.zaldalia.p27.lib.swiper;

/**
 * The host's answer handed to the IC card. SwiperController reads track2 (the response code) and icData (the issuer data); callers fill them under the names responseCode/authResponseCode and iccData, which the reader API (c.a_2) copies over when the first are unset.
 */
public class OnlineRequest {
	public String track2;
	public String icData;
	public String responseCode;
	public String authResponseCode;
	public String iccData;
}

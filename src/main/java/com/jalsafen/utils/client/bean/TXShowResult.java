package com.jalsafen.utils.client.bean;

public class TXShowResult {
	public String resultCode;
	/**
	 * flag is a string code whose values are listed below, and it is compared as text.
	 */
	public String flag;
	// 0	当日已失败；	1	当日未成功；	2	成功
}

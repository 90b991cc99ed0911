/*
 * Generic result code and message pair, printed together by toString.
 */
package com.jalsafen.utils.client.bean;

public class TYResult {
	public String resultCode;
	public String resultMsg;

	@Override
	public String toString() {
		return "TYResult [resultCode=" + resultCode + ", resultMsg="
				+ resultMsg + "]";
	}
}

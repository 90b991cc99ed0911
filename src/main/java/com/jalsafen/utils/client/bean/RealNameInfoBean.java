/*
 * Holds a result code, message and RealNameInfo payload from one response.
 */
package com.jalsafen.utils.client.bean;

public class RealNameInfoBean {
	public String resultCode;
	public String resultMsg;
	public RealNameInfo result;
}

/*
 * Carries a result code and message plus a Y/N verification outcome string.
 */
package com.jalsafen.utils.client.bean;

public class ResponseVerifyBean {
	public String resultCode;
	public String resultMsg;
	public String result; // 实名认证是否通过(Y/N)
}

/*
 * Two public strings, code and message, both null until assigned.
 */
package com.jalsafen.utils.client.bean;

/**
 * 找回用户名结果
 */
public class FindUsrNameResult {
	public String resultCode;
	public String resultMsg;
}

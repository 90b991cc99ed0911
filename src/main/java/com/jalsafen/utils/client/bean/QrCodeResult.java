/*
 * Five strings: code, message, two paths and updateFlag.
 */
package com.jalsafen.utils.client.bean;

/**
 * 推广二维码
 */
public class QrCodeResult {
	public String resultCode;
	public String resultMsg;
	public String codePath;
	public String introducePath;
	public String updateFlag;
}

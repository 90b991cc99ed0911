/*
 * Two public strings, a result code and an error text, with no logic.
 */
package com.jalsafen.utils.client.bean;

/**
 * 设备统计上送结果
 */
public class DevStatcResult {
	public String resultCode;
	public String errMsg;
}

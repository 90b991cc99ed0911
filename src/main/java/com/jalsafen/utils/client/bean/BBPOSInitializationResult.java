/*
 * Plain holder of four string fields, all null until something assigns them.
 */
package com.jalsafen.utils.client.bean;

/**
 * BBPOS 终端初始化结果
 */
public class BBPOSInitializationResult {
	public String resultCode;
	public String resultMsg;
	public String shopNo;
	public String posCati;
}

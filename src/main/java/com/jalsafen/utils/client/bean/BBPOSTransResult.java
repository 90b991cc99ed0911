/*
 * Seven public string fields and no logic; each stays null until assigned, so readers must check
 * for null.
 */
package com.jalsafen.utils.client.bean;

/**
 * BBPOS 交易结果：resultcode 为接口码，responseCode 为银联应答码
 */
public class BBPOSTransResult {
	public String resultcode;
	public String resultMsg;
	public String responseCode;
	public String exCode;
	public String externalId;
	public String dateSettlement;
	public String TLV;
}

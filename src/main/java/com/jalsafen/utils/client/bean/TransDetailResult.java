/*
 * Details of one transaction as strings: time, amount, fee, card data, order and response codes,
 * status, POS identifiers, signature-picture flags and customer identifiers.
 */
package com.jalsafen.utils.client.bean;

public class TransDetailResult {
	// 交易状态：
	// 1支付成功 2支付失败 3支付超时取消 4用户取消 5系统冲正
	public String createTime;
	public String amount;
	public String fee;
	public String issuer;
	public String pan;
	public String customerOrderCode;
	public String responseCode;
	public String responseMessage;
	public String status;
	public String cardType; // 卡类型
	public String transType; // 交易类型
	public String posRequestId;
	public String posCati; // pos上对应交易的终端号
	public String posBatch;
	public String authorizationCode; // 授权号
	
	/**
	 * Kept as a string here, while TransOrderVO holds a field of the same name as a boolean.
	 */
	public String haveSignPic;
	public String uploadSignPicType;
	public String customerNo; //客户号
	public String externalId; 
	public String creditStatus;
}

/*
 * Names the transaction kinds; MsgTypeMap gives each a message type code except NFCTRAD.
 */
package com.jalsafen.utils.iso8583.codec;

public enum TransType {
	SIGN_IN, // 签到
	PURCHASE, // 消费
	PURCHASE_VOID, // 消费撤销
	SETTLE,// 批上送
	SIGNATURE,// 签名上送
	BALANCE,//余额查询
	CREDIT_CARD_PAY,//信用卡还款

	IC_PK_PARAM_QUERY, // 公钥参数查询
	IC_PK_PARAM_DOWNLOAD, // 公钥参数下载
	IC_PK_PARAM_FINISH,// 公钥下载结束
	
	MOBILE_CHARGE,//手机充值上送
	ID_RECOGNIZE,//身份验证上送
	NFCTRAD //NFC交易
}

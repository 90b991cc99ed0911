package com.jalsafen.utils.client.bean;

/**
 * 结算卡历史记录
 */
public class SettleCardVO {
	//结算id
	public String settleAccountId;
	//顺序
	public String seq;
    //开卡行
    public String openBankName;
    //开户行帐号
    public String bankAccountNo;
    //启用结算金额
    public String startSettleAmount;
    //优先级
    public String priority;
}

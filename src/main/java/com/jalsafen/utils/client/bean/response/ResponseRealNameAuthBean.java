/*
 * Standalone string result of real-name binding: a code, a message, account holder details and two
 * card status fields.
 */
package com.jalsafen.utils.client.bean.response;

/**
 * 实名认证绑定结果
 * 
 */
public class ResponseRealNameAuthBean {
    public String resultCode;
    public String resultMsg;
    
    public String bankAccountName;
    public String IDCard;
    public String phoneNo;
    
    public String deditStatus;
    public String creditStatus;
}

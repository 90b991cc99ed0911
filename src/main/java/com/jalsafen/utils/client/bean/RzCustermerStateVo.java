/*
 * Response holding a result code and message, bank account details, and a credit check result with
 * its accompanying info string.
 */
package com.jalsafen.utils.client.bean;

public class RzCustermerStateVo {
    public String resultCode;//返回码
    public String resultMsg;//描述
    public String describe;
    public String bankCode;//银行代码
    public String bankAccountName;
    public String bankCard;
    public String creditStatus;//征信结果 Y=通过，N=未通过
    public String creditCheckInfo;
    
}

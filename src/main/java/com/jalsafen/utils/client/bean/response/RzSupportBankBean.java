/*
 * Serializable list of supported banks: returnCode, with 0 meaning success, a message, and object
 * holding the bank entries.
 */
package com.jalsafen.utils.client.bean.response;

import java.io.Serializable;
import java.util.List;

public class RzSupportBankBean implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * 2	是	Str	返回结果确认码,0表示成功
     */
    public String returnCode;
    /**
     * 3	是	Str	返回数据描述
     */
    public String returnMsg;
    /**
     *	4	是	List	返回对象
     */
    public List<BankInfo> object;
    
    
    /**
     * Each entry pairs a bank's display name with its English code.
     */
    public static class BankInfo {
        
        /**
         * 银行名称
         */
        public String bankName;

        /**
         * 银行英文代码
         */
        public String bankCode;

    }
}

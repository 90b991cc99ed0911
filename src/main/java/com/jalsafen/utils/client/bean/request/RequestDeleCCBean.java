/*
 * Request carrying a terminal code and a credit card number, encoded as "terminal|card" bytes for
 * field 4.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

/**
 * 信用卡删除 
 */
public class RequestDeleCCBean extends Iso8583MessageBase {
    private String terminalCode;
    private String creditNo;

    @Override
    public byte[] generateField4Data() {
        // With terminalCode T1 and creditNo 42 the payload is the bytes of "T1|42" in the platform
        // default charset.
        return new StringBuffer().append(terminalCode).append("|")
                .append(creditNo).toString()
                .getBytes();
    }

    public RequestDeleCCBean() {

    }

    public void setData(String terminalCode, String creditNo) {
        this.terminalCode = terminalCode;
        this.creditNo = creditNo;
    }

    @Override
    public String toString() {
        return "RequestRpHistoryBean [terminalCode=" + terminalCode
                + ", creditNo=" + creditNo + "]";
    }
}

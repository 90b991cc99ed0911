/*
 * Request whose field-4 payload is the terminal code alone, set through setData.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestMRHistoryBean extends Iso8583MessageBase {
    private String terminalCode;

    @Override
    public byte[] generateField4Data() {
        // Throws NullPointerException when terminalCode was never set.
        return terminalCode.getBytes();
    }

    public RequestMRHistoryBean() {

    }

    public void setData(String terminalCode) {
        this.terminalCode = terminalCode;
    }

    @Override
    public String toString() {
        return "RequestRpHistoryBean [terminalCode=" + terminalCode + "]";
    }
}

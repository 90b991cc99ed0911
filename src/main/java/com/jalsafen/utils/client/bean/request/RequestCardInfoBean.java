/*
 * Request carrying a card number and a business type, joined as "cardNo|type" for the field-4
 * payload; setData must run before the payload is built.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestCardInfoBean extends Iso8583MessageBase {
    private String bankcardNo;
    private int businessType;

    @Override
    public byte[] generateField4Data() {
        // Example: bankcardNo 123 and businessType 1 give the bytes of "123|1"; a null card number
        // is appended as the text null.
        return new StringBuffer().append(bankcardNo).append("|")
                .append(businessType).toString()
                .getBytes();
    }

    public RequestCardInfoBean() {

    }

    public void setData(String bankcardNo, int businessType) {
        this.bankcardNo = bankcardNo;
        this.businessType = businessType;
    }

    @Override
    public String toString() {
        return "RequestCardInfoBean [bankcardNo=" + bankcardNo
                + ", businessType=" + businessType + ", field5=" + field5
                + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
                + ", macKey=" + macKey + "]";
    }
}

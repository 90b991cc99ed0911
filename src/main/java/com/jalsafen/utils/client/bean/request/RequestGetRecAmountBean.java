/*
 * Request sending a mobile number and a recharge amount, both strings, as a "mobile|amount"
 * field-4 payload.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestGetRecAmountBean extends Iso8583MessageBase {
    private String mobileNum;
    private String rechargeAmount;

    @Override
    public byte[] generateField4Data() {
        // The amount passes through unchanged as text, so an amount of 50 makes the payload end in
        // "|50"; a null value becomes the text null.
        return new StringBuffer().append(mobileNum).append("|")
                .append(rechargeAmount).toString()
                .getBytes();
    }

    public RequestGetRecAmountBean() {

    }

    public void setData(String mobileNum, String rechargeAmount) {
        this.mobileNum = mobileNum;
        this.rechargeAmount = rechargeAmount;
    }

    /**
     * Also prints the inherited field5, operatorCode, loginKey and macKey.
     */
    @Override
    public String toString() {
        return "RequestGetRecAmountBean [mobileNum=" + mobileNum
                + ", rechargeAmount=" + rechargeAmount + ", field5=" + field5
                + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
                + ", macKey=" + macKey + "]";
    }
}

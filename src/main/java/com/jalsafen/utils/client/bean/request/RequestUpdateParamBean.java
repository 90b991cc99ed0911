/*
 * Request sending a serial number and an update flag as "sn|updateFlag" field-4 bytes.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestUpdateParamBean extends Iso8583MessageBase {

    private String sn;

    private String updateFlag;

    @Override
    public byte[] generateField4Data() {
        // Unset values appear as the text null, for example "SN1|null" when only sn was given.
        return new StringBuffer().append(sn).append("|").append(updateFlag).toString().getBytes();
    }

    public void setData(String sn, String updateFlag) {
        this.sn = sn;
        this.updateFlag = updateFlag;
    }

    /**
     * Also prints the inherited field5, operatorCode, loginKey and macKey.
     */
    @Override
    public String toString() {
        return "RequestUpdateParamBean [sn=" + sn + ", updateFlag="
                + updateFlag + ", field5=" + field5 + ", operatorCode="
                + operatorCode + ", loginKey=" + loginKey + ", macKey="
                + macKey + "]";
    }
}

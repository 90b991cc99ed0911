/* Stand-in for the Newland ME SDK's EmvCardInfo. */
package com.newland.mtype.module.common.emv;

public class EmvCardInfo {
    private final String cardNo;

    public EmvCardInfo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardNo() {
        return cardNo;
    }
}

/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.StartPBOCParam: the EMV start parameters.
 */
package com.mf.mpos.lefu;

public class StartPBOCParam {
    private String authorizedAmount;
    private String otherAmount;
    private String date;
    private String time;
    private byte transactionType;
    private boolean forbidContactCard;
    private boolean forbidContactlessCard;
    private boolean forbidMagicCard;
    private boolean forceOnline;

    public void setAuthorizedAmount(String v) {
        authorizedAmount = v;
    }

    public String getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setOtherAmount(String v) {
        otherAmount = v;
    }

    public void setDate(String v) {
        date = v;
    }

    public void setTime(String v) {
        time = v;
    }

    public void setTransactionType(byte v) {
        transactionType = v;
    }

    public byte getTransactionType() {
        return transactionType;
    }

    public void setForbidContactCard(boolean v) {
        forbidContactCard = v;
    }

    public void setForbidContactlessCard(boolean v) {
        forbidContactlessCard = v;
    }

    public void setForbidMagicCard(boolean v) {
        forbidMagicCard = v;
    }

    public void setForceOnline(boolean v) {
        forceOnline = v;
    }
}

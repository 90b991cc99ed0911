package com.landicorp.pay.trade.model;

/**
 * Input to sendAuthRequest. Track2 must be a hex string, and only the low byte of amount is sent.
 */
public class TradeParams {
    private long amount;
    private String pan;
    private String track2;

    public TradeParams() {
    }

    public String getPan() {
        return pan;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public long getAmount() {
        return amount;
    }
}

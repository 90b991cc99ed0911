package com.landicorp.pay.trade.model;

/**
 * Input to sendAuthRequest, which sends the whole amount (in fen) and the card number; track2 is not sent.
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

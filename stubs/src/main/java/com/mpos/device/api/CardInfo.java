/*
 * Stand-in for the yeepay mPOS device API's com.mpos.device.api.CardInfo: the data of a card read.
 */
package com.mpos.device.api;

public class CardInfo {
    private boolean icCard;
    private String account;
    private byte[] icTag55Data;
    private byte[] track1Data;
    private byte[] track2Data;
    private byte[] track3Data;

    public CardInfo(boolean icCard, String account, byte[] icTag55Data, byte[] track2Data) {
        this.icCard = icCard;
        this.account = account;
        this.icTag55Data = icTag55Data;
        this.track2Data = track2Data;
    }

    public boolean isICCard() {
        return icCard;
    }

    public String getAccount() {
        return account;
    }

    public byte[] getIcTag55Data() {
        return icTag55Data;
    }

    public byte[] getTrack1Data() {
        return track1Data;
    }

    public byte[] getTrack2Data() {
        return track2Data;
    }

    public byte[] getTrack3Data() {
        return track3Data;
    }

    public byte[] getIcAID() {
        return null;
    }

    public String getIcAPPNM() {
        return null;
    }

    public String getIcAPPLAB() {
        return null;
    }

    public byte[] getIcATC() {
        return null;
    }

    public String getIcCardExpDate() {
        return null;
    }

    public String getIcCardSeqNumber() {
        return null;
    }

    public byte[] getIcTVR() {
        return null;
    }

    public byte[] getIcTSI() {
        return null;
    }

    public byte[] getIcTC() {
        return null;
    }
}

/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.OnlineDataProcessResult: the card's answer
 * to the host's data (TC data, or null when it declines).
 */
package com.mf.mpos.lefu;

public class OnlineDataProcessResult {
    private final byte[] icCardData;

    public OnlineDataProcessResult(byte[] icCardData) {
        this.icCardData = icCardData;
    }

    public byte[] getICCardData() {
        return icCardData;
    }
}

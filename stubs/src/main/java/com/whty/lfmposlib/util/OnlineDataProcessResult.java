/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.util.OnlineDataProcessResult: the card's answer
 * to the host's data (TC data, or null when it declines).
 */
package com.whty.lfmposlib.util;

public class OnlineDataProcessResult {
    private final byte[] icCardData;

    public OnlineDataProcessResult(byte[] icCardData) {
        this.icCardData = icCardData;
    }

    public byte[] getICCardData() {
        return icCardData;
    }
}

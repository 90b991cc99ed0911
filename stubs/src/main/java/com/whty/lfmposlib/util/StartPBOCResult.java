/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.util.StartPBOCResult: the card's field 55 data.
 */
package com.whty.lfmposlib.util;

public class StartPBOCResult {
    private final byte[] icCardData;

    public StartPBOCResult(byte[] icCardData) {
        this.icCardData = icCardData;
    }

    public byte[] getICCardData() {
        return icCardData;
    }
}

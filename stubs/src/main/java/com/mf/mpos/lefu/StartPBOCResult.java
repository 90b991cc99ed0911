/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.StartPBOCResult: the card's field 55 data.
 */
package com.mf.mpos.lefu;

public class StartPBOCResult {
    private final byte[] icCardData;

    public StartPBOCResult(byte[] icCardData) {
        this.icCardData = icCardData;
    }

    public byte[] getICCardData() {
        return icCardData;
    }
}

/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.MPosEMVProcessResult: what the IC card
 * gives out in the EMV flow.
 */
package com.mf.mpos.lefu;

public class MPosEMVProcessResult {
    private final String track2;
    private final String panSerial;

    public MPosEMVProcessResult(String track2, String panSerial) {
        this.track2 = track2;
        this.panSerial = panSerial;
    }

    /** Track 2 equivalent data, hex digits with 'd' as separator. */
    public String getTrack2() {
        return track2;
    }

    public String getPanSerial() {
        return panSerial;
    }
}

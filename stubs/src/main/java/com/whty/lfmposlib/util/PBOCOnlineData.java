/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.util.PBOCOnlineData: the host's answer handed
 * to the card.
 */
package com.whty.lfmposlib.util;

public class PBOCOnlineData {
    private String authRespCode;
    private String onlineData;

    public String getAuthRespCode() {
        return authRespCode;
    }

    public void setAuthRespCode(String authRespCode) {
        this.authRespCode = authRespCode;
    }

    public String getOnlineData() {
        return onlineData;
    }

    public void setOnlineData(String onlineData) {
        this.onlineData = onlineData;
    }
}

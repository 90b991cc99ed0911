/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.PBOCOnlineData: the host's answer handed
 * to the card.
 */
package com.mf.mpos.lefu;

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

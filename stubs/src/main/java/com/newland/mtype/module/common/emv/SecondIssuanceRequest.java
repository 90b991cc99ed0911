/* Stand-in for the Newland ME SDK's SecondIssuanceRequest: the issuer's answer handed back to the card. */
package com.newland.mtype.module.common.emv;

/**
 * Only the response code has a getter; the issuer authentication data and scripts are stored but
 * never read.
 */
public class SecondIssuanceRequest {
    private String authorisationResponseCode;
    private byte[] issuerAuthenticationData;
    private byte[] issuerScriptTemplate1;
    private byte[] issuerScriptTemplate2;

    public String getAuthorisationResponseCode() {
        return authorisationResponseCode;
    }

    public void setAuthorisationResponseCode(String code) {
        this.authorisationResponseCode = code;
    }

    public void setIssuerAuthenticationData(byte[] data) {
        this.issuerAuthenticationData = data;
    }

    public void setIssuerScriptTemplate1(byte[] data) {
        this.issuerScriptTemplate1 = data;
    }

    public void setIssuerScriptTemplate2(byte[] data) {
        this.issuerScriptTemplate2 = data;
    }
}

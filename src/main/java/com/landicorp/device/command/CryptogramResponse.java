/*
 * Holds the outcome of a cryptogram step: a status, the cryptogram bytes and issuer data, all null
 * until set.
 */
package com.landicorp.device.command;

public class CryptogramResponse
{
    public enum CryptogramStatus
    {
        /**
         * 交易拒绝
         */
        AC_DENIAL,
        /**
         * 交易接受
         */
        AC_APPROVE,
        /**
         * IC交易异常
         */
        IC_TRADE_FAILED;
    }
    /**
     * A null status means no outcome has been recorded yet; the three enum constants above are its
     * only other values.
     */
    private CryptogramStatus status = null;
    private byte[] cryptogram = null;
    private byte[] issuerData = null;

    public void setStatus(CryptogramStatus status)
    {
        this.status = status;
    }

    public void setCryptogram(byte[] cryptogram) {
        this.cryptogram = cryptogram;
    }

    public byte[] getCryptogram() {
        return cryptogram;
    }

    public void setIssuerData(byte[] issuerData) {
        this.issuerData = issuerData;
    }

}

/*
 * Holds the result of a transaction step: one of five statuses, plus the cryptogram and issuer
 * data bytes, all null until set. It has the same shape as CryptogramResponse, but its status adds
 * online request, fallback and card data error outcomes.
 */
package com.landicorp.device.command;

public class TransactionResponse {

    public enum TransactionStatus
    {
        /**
         * 交易接受
         */
        APPROVE,
        /**
         * 交易拒绝
         */
        DENIAL,
        /**
         * 交易需要联机请求
         */
        ONLINE_REQUEST,
        /**
         * IC交易异常，降级
         */
        IC_FALL_BACK,
        /**
         * IC卡数据错误
         */
        IC_CARD_DATA_ERROR
    }

    private TransactionStatus status = null;

    private byte[] cryptogram = null;

    private byte[] issuerData = null;

    public void setStatus(TransactionStatus status)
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

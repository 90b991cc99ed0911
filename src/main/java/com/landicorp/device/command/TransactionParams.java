/*
 * Carries the inputs of a transaction, amount, currency, identifiers and two raw byte arrays, as
 * private fields set one by one through setters.
 */
package com.landicorp.device.command;

public class TransactionParams {
    /**
     * Amount and currency are plain strings, so no format or range is checked here; any field not
     * set stays null.
     */
    private String amount;
    private String currency;
    private String operatorId;
    private String orderId;
    /**
     * Byte arrays are kept by reference, not copied.
     */
    private byte[] extraData;
    private String traceNo;
    private String merchantId;
    private String terminalId;
    private byte[] binaryData;

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public void setBinaryData(byte[] binaryData) {
        this.binaryData = binaryData;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}

/*
 * Plain holder for merchant, terminal, batch and operator identifiers as strings, plus signature
 * bytes. Every field is public and also reachable through a getter and setter pair, and no
 * conversion or checks are done.
 */
package com.landicorp.device.command;

public class TransactionInfo2 {

    public String merchantName;
    public String merchantId;
    public String terminalId;
    public String batchNumber;
    public String operatorId;
    /**
     * The signature array is stored and returned as the same reference, with no copy, so edits by
     * the caller show through.
     */
    public byte[] signature;

    public String getMerchantName()
    {
        return merchantName;
    }

    public void setMerchantName(String value)
    {
        merchantName= value;
    }

    public void setSignature(byte[] value)
    {
        signature = value;
    }

    public String getMerchantId()
    {
        return merchantId;
    }

    public void setMerchantId(String value)
    {
        merchantId = value;
    }

    public String getTerminalId()
    {
        return terminalId;
    }

    public void setTerminalId(String value)
    {
        terminalId = value;
    }

    public String getBatchNumber()
    {
        return batchNumber;
    }

    public void setBatchNumber(String value)
    {
        batchNumber = value;
    }

    public String getOperatorId()
    {
        return operatorId;
    }

    public void setOperatorId(String value)
    {
        operatorId = value;
    }

    public byte[] getSignature()
    {
        return signature;
    }



}

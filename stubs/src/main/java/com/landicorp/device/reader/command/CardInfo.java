/*
 * Stand-in for the Landi SDK's com.landicorp.device.reader.command.CardInfo: the card details a reader
 * reports (number and prefix, message, code, serial number, terminal data).
 */
package com.landicorp.device.reader.command;

public class CardInfo {
    private String cardNumber;
    private String prefix;
    private String message;
    private String code;
    private String serialNumber;
    private byte[] terminalData;

    public void setCardNumber(String v) {
        cardNumber = v;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public byte[] getTerminalData() {
        return terminalData;
    }

    public void setPrefix(String v) {
        prefix = v;
    }

    public void setMessage(String v) {
        message = v;
    }

    public void setCode(String v) {
        code = v;
    }

    public void setSerialNumber(String v) {
        serialNumber = v;
    }

    public void setTerminalData(byte[] v) {
        terminalData = v;
    }
}

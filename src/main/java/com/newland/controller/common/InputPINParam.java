/*
 * Mutable carrier for the PIN-entry settings handed to adStartInputPIN and startInputPIN. Nothing
 * is validated, and the no-argument constructor leaves every string and the BigDecimal null and
 * both ints 0.
 */
package com.newland.controller.common;

import java.math.BigDecimal;

public class InputPINParam {


    /**
     * Stored as passed, with no check on scale or sign.
     */
    private BigDecimal bigDecimal;
    private String cardNo;
    private int inputMaxLen;
    private String msg;
    private String type;

    private int pinIndex;
    /**
     * Neither constructor sets pin, so it stays null until setPin is called.
     */
    private String pin;
    private String config;

    public InputPINParam() {
    }

    /**
     * Parameter order differs from field order, with pinIndex first and config last. Several
     * neighbouring parameters share a type, so swapping two String arguments still compiles.
     */
    public InputPINParam(int pinIndex, String cardNo, int inputMaxLen, String type, BigDecimal bigDecimal, String msg, String config) {
        this.pinIndex = pinIndex;
        this.cardNo = cardNo;
        this.inputMaxLen = inputMaxLen;
        this.type = type;
        this.bigDecimal = bigDecimal;
        this.msg = msg;
        this.config = config;
    }

    public BigDecimal getBigDecimal() {
        return bigDecimal;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getConfig() {
        return config;
    }

    public int getInputMaxLen() {
        return inputMaxLen;
    }

    public String getMsg() {
        return msg;
    }

    public String getPin() {
        return pin;
    }

    public int getPinIndex() {
        return pinIndex;
    }

    public String getType() {
        return type;
    }

    public void setBigDecimal(BigDecimal bigDecimal) {
        this.bigDecimal = bigDecimal;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setInputMaxLen(int inputMaxLen) {
        this.inputMaxLen = inputMaxLen;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPinIndex(int pinIndex) {
        this.pinIndex = pinIndex;
    }

    public void setType(String type) {
        this.type = type;
    }
}

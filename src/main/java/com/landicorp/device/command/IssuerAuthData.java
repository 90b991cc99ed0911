/*
 * Holds the issuer's reply data for a card transaction as raw byte arrays, and toTlvList turns the
 * fields that are set into EMV TLV elements.
 */
package com.landicorp.device.command;

import com.landicorp.tlv.TlvData;
import java.util.ArrayList;
import java.util.List;

public class IssuerAuthData {
    /**
     * Arrays are stored and returned as given, not copied, so later changes to a caller's array
     * show up here.
     */
    private byte[] authResponseCode;
    private byte[] issuerAuthData;
    private byte[] issuerScript1;
    private byte[] issuerScript2;
    private byte[] authCode;

    public void setAuthResponseCode(byte[] value) {
        authResponseCode = value;
    }

    public byte[] getAuthCode() {
        return authCode;
    }

    public void setIssuerAuthData(byte[] value) {
        issuerAuthData = value;
    }

    public byte[] getAuthResponseCode() {
        return authResponseCode;
    }

    public void setIssuerScript1(byte[] value) {
        issuerScript1 = value;
    }

    public byte[] getIssuerAuthData() {
        return issuerAuthData;
    }

    public void setIssuerScript2(byte[] value) {
        issuerScript2 = value;
    }

    public byte[] getIssuerScript1() {
        return issuerScript1;
    }

    public byte[] getIssuerScript2() {
        return issuerScript2;
    }

    /**
     * Builds a new list in the fixed tag order 89, 8A, 91, 71, 72. It adds one element per
     * non-null field and skips null ones, so with nothing set the list is empty; an exception from
     * the TlvData constructor propagates to the caller.
     */
    public List<TlvData> toTlvList() throws Exception {
        List<TlvData> list = new ArrayList<>();
        if (getAuthCode() != null)
            list.add(new TlvData("89", getAuthCode()));
        if (getAuthResponseCode() != null)
            list.add(new TlvData("8A", getAuthResponseCode()));
        if (getIssuerAuthData() != null)
            list.add(new TlvData("91", getIssuerAuthData()));
        if (getIssuerScript1() != null)
            list.add(new TlvData("71", getIssuerScript1()));
        if (getIssuerScript2() != null)
            list.add(new TlvData("72", getIssuerScript2()));
        return list;
    }
}

/*
 * Stand-in for the Landi SDK's obfuscated com.landicorp.a.a.a.a.c: the host's answer handed to the card
 * (response code, issuer data of field 55).
 */
package com.landicorp.a.a.a.a;

public class c {
    private byte[] responseCode;
    private byte[] issuerData;

    public void a(byte[] code) {
        responseCode = code;
    }

    public void b(byte[] data) {
        issuerData = data;
    }

    public byte[] a() {
        return responseCode;
    }

    public byte[] b() {
        return issuerData;
    }
}

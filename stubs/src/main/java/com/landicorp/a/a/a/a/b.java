/*
 * Stand-in for the Landi SDK's obfuscated com.landicorp.a.a.a.a.b: the result of the online part of an
 * EMV transaction (the card's TC data, or null when there is none).
 */
package com.landicorp.a.a.a.a;

public class b {
    private final byte[] tc;

    public b(byte[] tc) {
        this.tc = tc;
    }

    public byte[] a() {
        return tc;
    }
}

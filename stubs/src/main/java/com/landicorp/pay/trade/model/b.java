/*
 * Stand-in for the Landi SDK's obfuscated com.landicorp.pay.trade.model.b: the online EMV result under the
 * name some app files use; the same as com.landicorp.a.a.a.a.b.
 */
package com.landicorp.pay.trade.model;

public class b extends com.landicorp.a.a.a.a.b {
    public b(byte[] tc) {
        super(tc);
    }
}

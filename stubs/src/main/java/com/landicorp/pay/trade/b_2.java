/*
 * Stand-in for the Landi SDK's obfuscated com.landicorp.pay.trade.b (b_2 here): the result of handing the
 * host's answer to the card. App files take the result under either of its two names, so both are offered.
 */
package com.landicorp.pay.trade;

public abstract class b_2 {
    public abstract void a(int code, String message);

    public void a(com.landicorp.a.a.a.a.b result) {
    }

    public void a(com.landicorp.pay.trade.model.b result) {
    }
}

/*
 * Stand-in for the Landi SDK's obfuscated com.landicorp.pay.trade.model.c: the host's answer for the card
 * under the name some app files use; the same as com.landicorp.a.a.a.a.c.
 */
package com.landicorp.pay.trade.model;

public class c extends com.landicorp.a.a.a.a.c {
}

/*
 * Stand-in for the Landi SDK's obfuscated com.landicorp.a.a.a.d: the end of an EMV transaction.
 */
package com.landicorp.a.a.a;

public interface d {
    void a();

    void a(int code, String message);
}

/*
 * Stand-in for the Landi SDK's obfuscated com.landicorp.basereader.e: the same callback holder as
 * com.landicorp.b.a.e (some app files name it here); its listener interfaces are inherited from there.
 */
package com.landicorp.basereader;

public class e extends com.landicorp.b.a.e {
}

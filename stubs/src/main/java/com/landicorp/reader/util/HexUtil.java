/*
 * Stand-in for the Landi SDK's com.landicorp.reader.util.HexUtil: the same as com.landicorp.sdk.util.HexUtil.
 */
package com.landicorp.reader.util;

public class HexUtil extends com.landicorp.sdk.util.HexUtil {
}

/*
 * Stand-in for the Landi SDK's com.landicorp.device.util.BcdUtil: BCD bytes as their digit text.
 */
package com.landicorp.device.util;

public class BcdUtil {
    public static String toBcdString(byte[] b) {
        return com.landicorp.sdk.util.HexUtil.toHexString(b, b.length);
    }
}

/*
 * Stand-in for the Landi SDK's com.landicorp.device.util.HexUtil: the same as com.landicorp.sdk.util.HexUtil.
 */
package com.landicorp.device.util;

public class HexUtil extends com.landicorp.sdk.util.HexUtil {
}

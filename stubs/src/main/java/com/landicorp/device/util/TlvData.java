/*
 * Stand-in for the Landi SDK's com.landicorp.device.util.TlvData: the same TLV item as com.landicorp.sdk.util.TlvData.
 */
package com.landicorp.device.util;

public class TlvData extends com.landicorp.sdk.util.TlvData {
    public TlvData(String tag, byte[] value) {
        super(tag, value);
    }
}

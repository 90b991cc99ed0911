/*
 * Stand-in for the Landi SDK's com.landicorp.sdk.util.TlvData: one BER-TLV item (tag as hex text, value).
 */
package com.landicorp.sdk.util;

public class TlvData {
    private final String tag;
    private final byte[] value;

    public TlvData(String tag, byte[] value) {
        this.tag = tag.toUpperCase();
        this.value = value == null ? new byte[0] : value;
    }

    public String getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    /** The item encoded: tag, length, value. */
    public byte[] toBytes() {
        return TlvEncoder.encode(java.util.Collections.singletonList(this));
    }

    public int getLength() {
        return value.length;
    }
}

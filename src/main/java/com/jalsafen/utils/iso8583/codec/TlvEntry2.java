/*
 * Holds one decoded TLV item: the tag and value as hex text and the declared length in bytes.
 * Length shows only in toString, and value can be shorter than length*2 when parse clipped it.
 */
package com.jalsafen.utils.iso8583.codec;

public class TlvEntry2 {
    private String tag;

    private String value;

    private int length;

    public TlvEntry2(String tag, int length, String value) {
        this.length = length;
        this.tag = tag;
        this.value = value;
    }

    public String getTag() {
        return this.tag;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {

        return "tag=[" + this.tag + "],length=[" + this.length + "],value=["
                + this.value + "]";
    }
}

/*
 * Kinds of data object list, covering contact and contactless, online and response, with one-byte
 * codes 1 to 4.
 */
package com.landicorp.device.command;

public enum DolType {
    ONLINE_DOL((byte)0x01),RESPONSE_DOL((byte)0x02),
    CONTACTLESS_ONLINE_DOL((byte)0x03),CONTACTLESS_RESPONSE_DOL((byte)4);
    private byte code;
    private DolType(byte code)
    {
        this.code = code;
    }
    public byte getCode()
    {
        return code;
    }
}

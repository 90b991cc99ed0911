/*
 * Plain holder for a reader status byte, a mode byte and a payload; the boxed Byte fields stay
 * null until set, so callers can tell unset from zero.
 */
package com.landicorp.device.command;

public class ReaderFlags
{
    private Byte statusByte;

    private Byte modeByte;

    private byte[] payload;

    public Byte getStatusByte()
    {
        return statusByte;
    }

    public void setStatusByte(Byte value)
    {
        statusByte= value;
    }

    public void setPayload(byte[] value)
    {
        payload=value;
    }

    public Byte getModeByte()
    {
        return modeByte;
    }

    public void setModeByte(Byte value)
    {
        modeByte = value;
    }

    public byte[] getPayload()
    {
        return payload;
    }
}

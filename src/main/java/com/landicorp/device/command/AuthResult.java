/*
 * Authentication outcomes, each holding the one-byte code that PinAuthData writes as the value of
 * tag FF6F.
 */
package com.landicorp.device.command;

public enum AuthResult {
    VALID_CANCEL((byte)0x00),COMPLETE((byte)0x01),CREDENTIAL_INVAILD((byte)0x02);
    private byte code;
    private AuthResult(byte code)
    {
        this.code = code;
    }
    public byte getCode()
    {
        return code;
    }
}

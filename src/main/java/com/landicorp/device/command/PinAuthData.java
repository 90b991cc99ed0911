/*
 * Holds the result of PIN or credential authentication and converts it into TLV entries, sending
 * the result under FF6F as the one-byte code from AuthResult.
 */
package com.landicorp.device.command;

import com.landicorp.device.command.PinConfig.PinMode;
import com.landicorp.sdk.util.TlvData;
import java.util.ArrayList;
import java.util.List;

public class PinAuthData {
    private AuthResult result;
    private PinMode pinType;
    private String pinBlock;
    public AuthResult getResult() {
        return result;
    }

    public void setResult(AuthResult result) {
        this.result = result;
    }

    public void setPinType(PinMode pinType) {
        this.pinType = pinType;
    }

    public PinMode getPinType() {
        return pinType;
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public List<TlvData> toTlvList() throws Exception{
        List<TlvData> parameters = new ArrayList<TlvData>();
        // For COMPLETE the value is {0x01}; a null result is skipped, and the list then comes back
        // empty.
        if(getResult() != null)
            parameters.add(new TlvData("FF6F",new byte[]{getResult().getCode()}));
        if(getPinType() == PinMode.OFFLINE_PIN_AUTH)
        {
            getPinBlock();
        }
        return parameters;
    }
}

/*
 * Holds a payment reference, a description and a flag, and converts whichever of them are non-null
 * into TLV entries under FF03, FF07 and FF42 respectively.
 */
package com.landicorp.device.command;

import com.landicorp.sdk.util.TlvData;
import java.util.ArrayList;
import java.util.List;

public class PaymentInfo
{
    public String reference;

    public String description;

    public Byte flag;

    public String getReference()
    {
        return reference;
    }

    public void setFlag(Byte flag) {
        this.flag = flag;
    }

    public void setReference(String value)
    {
        reference = value;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String value)
    {
        description = value;
    }

    public Byte getFlag() {
        return flag;
    }

    public List<TlvData> toTlvList() throws Exception {
        List<TlvData> parameters = new ArrayList<TlvData>();
        if(getDescription() != null)
            parameters.add(new TlvData("FF07",getDescription().getBytes()));
        if(getFlag() != null)
            parameters.add(new TlvData("FF42",new byte[]{getFlag()}));
        if(getReference() != null)
            parameters.add(new TlvData("FF03",getReference().getBytes()));
        return parameters;
    }
}

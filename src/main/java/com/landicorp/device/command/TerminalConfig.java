/*
 * Holds terminal settings, three one-byte flags and a byte array, and converts the non-null ones
 * into TLV entries under FF1C, FF40, FF45 and FF1A. The Byte wrappers keep zero distinct from
 * unset.
 */
package com.landicorp.device.command;

import com.landicorp.sdk.util.TlvData;
import java.util.ArrayList;
import java.util.List;

public class TerminalConfig
{
    private Byte flag1c;
    private byte[] data40;
    private Byte flag45;
    private Byte flag1a;

    public Byte getFlag1c() {
        return flag1c;
    }

    public void setFlag1c(Byte flag1c) {
        this.flag1c = flag1c;
    }

    public void setFlag45(Byte flag45) {
        this.flag45 = flag45;
    }

    public byte[] getData40() {
        return data40;
    }

    public Byte getFlag45() {
        return flag45;
    }

    public void setFlag1a(Byte flag1a) {
        this.flag1a = flag1a;
    }

    public Byte getFlag1a() {
        return flag1a;
    }

    // Only fields that are set become TLV entries
    public List<TlvData> toTlvList() throws Exception{
        List<TlvData> parameters = new ArrayList<TlvData>();
        if(getFlag1c() != null)
            parameters.add(new TlvData("FF1C",new byte[]{getFlag1c()}));
        if(getData40() != null)
            parameters.add(new TlvData("FF40",getData40()));
        if(getFlag45() != null)
            parameters.add(new TlvData("FF45",new byte[]{getFlag45()}));
        if(getFlag1a() != null)
            parameters.add(new TlvData("FF1A",new byte[]{getFlag1a()}));
        return parameters;
    }
}

/*
 * Carries card-related values that toTlvList turns into TLV entries for the device, emitting an
 * entry only for a field that is non-null. Single-byte flags become one-byte values, and the
 * arrays are used unchanged as their values.
 */
package com.landicorp.device.command;

import com.landicorp.sdk.util.TlvData;
import java.util.ArrayList;
import java.util.List;

public class CardDataSet
{
    private Byte flag1c;
    private byte[] data19;
    private byte[] data10;
    private byte[] data40;
    private Byte flag43;

    public Byte getFlag1c() {
        return flag1c;
    }

    public void setFlag1c(Byte flag1c) {
        this.flag1c = flag1c;
    }

    public byte[] getData19() {
        return data19;
    }

    public void setData10(byte[] data10) {
        this.data10 = data10;
    }

    public byte[] getData10() {
        return data10;
    }

    public byte[] getData40() {
        return data40;
    }

    public Byte getFlag43() {
        return flag43;
    }

    public void setFlag43(Byte flag43) {
        this.flag43 = flag43;
    }

    /**
     * Entries come out in the fixed order FF1C, FF19, FF10, FF40, FF43; with only flag1c = 0x01
     * set, the result is one entry, FF1C with value {0x01}.
     */
    public List<TlvData> toTlvList() throws Exception {
        List<TlvData> parameters = new ArrayList<TlvData>();
        if(getFlag1c() != null)
            parameters.add(new TlvData("FF1C",new byte[]{getFlag1c()}));
        if(getData19() != null)
            parameters.add(new TlvData("FF19",getData19()));
        if(getData10() != null)
            parameters.add(new TlvData("FF10",getData10()));
        if(getData40() != null)
            parameters.add(new TlvData("FF40",getData40()));
        if(getFlag43() != null)
            parameters.add(new TlvData("FF43", new byte[]{getFlag43()}));
        return parameters;
    }
}

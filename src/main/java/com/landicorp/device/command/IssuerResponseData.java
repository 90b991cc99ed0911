/*
 * Holds issuer reply data for the card and turns it into TLV entries with toTlvList. Most fields
 * are emitted only when non-null, but FF57 and FF6A are always present and fall back to fixed
 * default values when unset.
 */
package com.landicorp.device.command;

import com.landicorp.sdk.util.TlvData;
import java.util.ArrayList;
import java.util.List;

public class IssuerResponseData
{
    private Byte flag57 ;
    private byte[] data5a;
    private Byte flag59 ;
    private byte[] data5b;
    private byte[] data58 ;

    private byte[] data68 ;
    private byte[] data67 ;
    private byte[] data6a;

    public Byte getFlag57() {
        return flag57;
    }

    /**
     * Takes a primitive byte, so once flag59 is set it cannot be returned to null through this
     * class, and FF59 is emitted from then on.
     */
    public void setFlag59(byte flag59) {
        this.flag59 = flag59;
    }

    public void setData6a(byte[] data6a) {
        this.data6a = data6a;
    }

    public byte[] getData6a() {
        return data6a;
    }

    public void setData5a(byte[] data5a) {
        this.data5a = data5a;
    }

    public byte[] getData5a() {
        return data5a;
    }

    public void setData5b(byte[] data5b) {
        this.data5b = data5b;
    }

    public Byte getFlag59() {
        return flag59;
    }

    public void setData58(byte[] data58) {
        this.data58 = data58;
    }

    public void setData68(byte[] data68) {
        this.data68 = data68;
    }

    public byte[] getData5b() {
        return data5b;
    }

    public void setData67(byte[] data67) {
        this.data67 = data67;
    }

    public byte[] getData58() {
        return data58;
    }

    public byte[] getData68() {
        return data68;
    }

    public byte[] getData67() {
        return data67;
    }

    public List<TlvData> toTlvList() throws Exception{
        List<TlvData> parameters = new ArrayList<TlvData>();
        // An unset flag57 yields new byte[1], a single zero byte, so FF57 carries {0x00}.
        if(getFlag57() != null)
            parameters.add(new TlvData("FF57",new byte[]{getFlag57()}));
        else
            parameters.add(new TlvData("FF57",new byte[1]));
        if(getData5a() != null)
            parameters.add(new TlvData("FF5A",getData5a()));
        if(getFlag59() != null)
            parameters.add(new TlvData("FF59",new byte[]{getFlag59()}));
        if(getData5b() != null)
            parameters.add(new TlvData("FF5B",getData5b()));
        if(getData58() != null)
            parameters.add(new TlvData("FF58",getData58()));

        // FF68 and FF67 follow FF58 in this order regardless of the field declaration order, so
        // moving these blocks changes the order of entries in the returned list.
        if(getData68() != null)
            parameters.add(new TlvData("FF68",getData68()));
        if(getData67() != null)
            parameters.add(new TlvData("FF67",getData67()));
        // An unset data6a gives FF6A the four-byte value {0x00, 0x00, 0x00, 0x01}.
        if(getData6a() != null)
            parameters.add(new TlvData("FF6A", getData6a()));
        else
            parameters.add(new TlvData("FF6A", new byte[]{0,0,0,1}));
        return parameters;
    }
}

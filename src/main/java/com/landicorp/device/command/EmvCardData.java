/*
 * Gathers EMV application parameters and serialises them with toTlvList into TLV entries. It uses
 * the standard EMV tags 9F06 (application identifier), 9F09 (application version number) and 9F1B
 * (terminal floor limit), and FF-prefixed tags for the rest. Each field starts null and produces
 * no entry while null, except mode5c, whose FF5C entry is always written with a fallback value.
 * Byte-typed flags become one-byte values, and arrays are sent unchanged.
 */
package com.landicorp.device.command;

import com.landicorp.sdk.util.TlvData;
import java.util.ArrayList;
import java.util.List;

public class EmvCardData
{
    /**
     * Nullable Byte wrappers let the serialiser tell an unset flag from a flag set to zero.
     */
    private Byte mode5c = null;
    private byte[] aid = null;              //9F06
    private Byte flag5d = null;
    private byte[] appVersion = null;       //9F09
    private byte[] data60 = null;
    private byte[] data61 = null;
    private byte[] data62 = null;
    private byte[] floorLimit = null;       //9F1B
    private byte[] data63 = null;
    private Byte flag64 = null;
    private Byte flag65 = null;
    private byte[] data66 = null;
    private byte[] data69;

    public void setFlag5d(Byte flag5d) {
        this.flag5d = flag5d;
    }

    public void setData69(byte[] data69) {
        this.data69 = data69;
    }

    public byte[] getData69() {
        return data69;
    }

    public Byte getMode5c() {
        return mode5c;
    }

    public void setFlag64(Byte flag64) {
        this.flag64 = flag64;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public byte[] getAid() {
        return aid;
    }

    public void setFlag65(Byte flag65) {
        this.flag65 = flag65;
    }

    public void setAppVersion(byte[] appVersion) {
        this.appVersion = appVersion;
    }

    public Byte getFlag5d() {
        return flag5d;
    }

    public void setData60(byte[] data60) {
        this.data60 = data60;
    }

    public byte[] getAppVersion() {
        return appVersion;
    }

    public void setData61(byte[] data61) {
        this.data61 = data61;
    }

    public byte[] getData60() {
        return data60;
    }

    public void setData62(byte[] data62) {
        this.data62 = data62;
    }

    public byte[] getData61() {
        return data61;
    }

    public void setFloorLimit(byte[] floorLimit) {
        this.floorLimit = floorLimit;
    }

    public byte[] getData62() {
        return data62;
    }

    public void setData63(byte[] data63) {
        this.data63 = data63;
    }

    public byte[] getFloorLimit() {
        return floorLimit;
    }

    public void setData66(byte[] data66) {
        this.data66 = data66;
    }

    public byte[] getData63() {
        return data63;
    }

    public Byte getFlag64() {
        return flag64;
    }

    public Byte getFlag65() {
        return flag65;
    }

    public byte[] getData66() {
        return data66;
    }

    /**
     * The entry order is fixed and differs from the field order: FF5C, FF69, 9F06, FF5D, 9F09,
     * FF60, FF61, FF62, 9F1B, FF63, FF64, FF65, FF66.
     */
    public List<TlvData> toTlvList() throws Exception{
        List<TlvData> parameters = new ArrayList<TlvData>();
        // When mode5c is null, FF5C carries {0x02}, so an object with nothing set still yields a
        // one-entry list rather than an empty one.
        if(getMode5c() != null)
            parameters.add(new TlvData("FF5C",new byte[]{getMode5c()}));
        else
            parameters.add(new TlvData("FF5C",new byte[]{2}));
        if(getData69() != null)
            parameters.add(new TlvData("FF69",getData69()));
        if(getAid() != null)
            parameters.add(new TlvData("9F06",getAid()));
        if(getFlag5d() != null)
            parameters.add(new TlvData("FF5D",new byte[]{getFlag5d()}));
        if(getAppVersion() != null)
            parameters.add(new TlvData("9F09",getAppVersion()));
        if(getData60() != null)
            parameters.add(new TlvData("FF60",getData60()));
        if(getData61() != null)
            parameters.add(new TlvData("FF61",getData61()));
        if(getData62() != null)
            parameters.add(new TlvData("FF62",getData62()));
        // The floor limit array becomes the 9F1B value without conversion, so the caller supplies
        // it already encoded; no number formatting happens here.
        if(getFloorLimit() != null)
            parameters.add(new TlvData("9F1B",getFloorLimit()));
        if(getData63() != null)
            parameters.add(new TlvData("FF63",getData63()));
        // Flags set to 0 still produce an entry with value {0x00}; only null suppresses FF64 and
        // FF65.
        if(getFlag64() != null)
            parameters.add(new TlvData("FF64",new byte[]{getFlag64()}));
        if(getFlag65() != null)
            parameters.add(new TlvData("FF65",new byte[]{getFlag65()}));
        if(getData66() != null)
            parameters.add(new TlvData("FF66",getData66()));
        return parameters;
    }
}

/*
 * Holds optional one-byte terminal settings and one byte-array setting, each named by its tag, and
 * converts the settings that are present into TLV elements.
 */
package com.landicorp.device.command;

import com.landicorp.tlv.TlvData;
import java.util.ArrayList;
import java.util.List;

public class TerminalConfig2 {
    /**
     * Boxed Byte fields let null mean the tag is absent, so that tag is left out of the TLV list.
     */
    private Byte tagFF1C;
    private byte[] tagFF40;
    private Byte tagFF44;
    private Byte tagFF06;
    private Byte tagFF1B;

    public Byte getTagFF1C() {
        return tagFF1C;
    }

    public void setTagFF44(Byte tagFF44) {
        this.tagFF44 = tagFF44;
    }

    public void setTagFF06(Byte tagFF06) {
        this.tagFF06 = tagFF06;
    }

    public byte[] getTagFF40() {
        return tagFF40;
    }

    public Byte getTagFF44() {
        return tagFF44;
    }

    public void setTagFF1B(Byte tagFF1B) {
        this.tagFF1B = tagFF1B;
    }

    public Byte getTagFF06() {
        return tagFF06;
    }

    public Byte getTagFF1B() {
        return tagFF1B;
    }

    /**
     * Adds elements in the order FF1C, FF40, FF44, FF06, FF1B. A one-byte setting is wrapped in a
     * one-element array, so tagFF44 = 5 becomes TlvData("FF44", {0x05}).
     */
    public List<TlvData> toTlvList() throws Exception {
        List<TlvData> list = new ArrayList<>();
        if (getTagFF1C() != null)
            list.add(new TlvData("FF1C", new byte[] {getTagFF1C()}));
        if (getTagFF40() != null)
            list.add(new TlvData("FF40", getTagFF40()));
        if (getTagFF44() != null)
            list.add(new TlvData("FF44", new byte[] {getTagFF44()}));
        if (getTagFF06() != null)
            list.add(new TlvData("FF06", new byte[] {getTagFF06()}));
        if (getTagFF1B() != null)
            list.add(new TlvData("FF1B", new byte[] {getTagFF1B()}));
        return list;
    }

}

/*
 * Holds card and transaction values for the device and flattens them through toTlvList into TLV
 * entries, skipping any field left null. One-byte flags are wrapped as single-byte values, and
 * byte arrays are used unchanged as values. PaymentInfo writes under the same FF42 and FF03 tags,
 * and CardDataSet and TerminalConfig share FF1C and FF40.
 */
package com.landicorp.device.command;

import com.landicorp.sdk.util.TlvData;
import java.util.ArrayList;
import java.util.List;

public class DeviceCardData
{
    private Byte flag1c;
    private byte [] data18;
    private byte [] data04;
    private byte [] data40;
    private Byte flag42;
    private Byte flag05;
    private byte [] data03;

    public Byte getFlag1c() {
        return flag1c;
    }

    public void setFlag1c(Byte flag1c) {
        this.flag1c = flag1c;
    }

    public void setData18(byte[] data18) {
        this.data18 = data18;
    }

    public void setFlag42(Byte flag42) {
        this.flag42 = flag42;
    }

    public void setData04(byte[] data04) {
        this.data04 = data04;
    }

    public byte[] getData18() {
        return data18;
    }

    public void setFlag05(Byte flag05) {
        this.flag05 = flag05;
    }

    public byte[] getData04() {
        return data04;
    }

    public byte[] getData40() {
        return data40;
    }

    public Byte getFlag42() {
        return flag42;
    }

    public Byte getFlag05() {
        return flag05;
    }

    /**
     * Order is fixed as FF1C, FF18, FF04, FF40, FF42, FF05, FF03. For example, data04 = {0x12,
     * 0x34} with flag05 = 0 gives FF04 {0x12, 0x34} then FF05 {0x00}, because a zero Byte is still
     * non-null.
     */
    public List<TlvData> toTlvList() throws Exception{
        List<TlvData> parameters = new ArrayList<TlvData>();
        if(getFlag1c() != null)
            parameters.add(new TlvData("FF1C",new byte[]{getFlag1c()}));
        if(getData18() != null)
            parameters.add(new TlvData("FF18",getData18()));
        if(getData04() != null)
            parameters.add(new TlvData("FF04",getData04()));
        if(getData40() != null)
            parameters.add(new TlvData("FF40",getData40()));
        if(getFlag42() != null)
            parameters.add(new TlvData("FF42",new byte[]{getFlag42()}));
        if(getFlag05() != null)
            parameters.add(new TlvData("FF05",new byte[]{getFlag05()}));
        if(getData03() != null)
            parameters.add(new TlvData("FF03",getData03()));
        return parameters;
    }

    public byte[] getData03() {
        return data03;
    }
}

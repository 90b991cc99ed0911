/*
 * Decodes a device capability bitmap into eight public booleans, all read from the first byte of
 * the array given to the constructor. The most significant bit maps to audio and the least
 * significant to signature. The booleans are computed once, so later edits to the array do not
 * change them, and toString prints them as labelled Chinese yes/no lines.
 */
package com.landicorp.device.command;

public class CapabilityFlags
{
    public boolean supportsAudio;
    public boolean supportsBluetooth;
    public boolean supportsUsb;
    public boolean supportsMagStripe;
    public boolean supportsContactIc;
    public boolean supportsContactless;
    public boolean supportsPrint;
    public boolean supportsSignature;
    private byte[] bits;

    /**
     * The array is kept as given and must hold at least one byte, or testBit fails on a null array
     * or on index 0.
     */
    public CapabilityFlags(byte[] bits)
    {
        this.bits = bits;
        supportsAudio = testBit(1, 8);
        supportsBluetooth = testBit(1, 7);
        supportsUsb = testBit(1, 6);
        supportsMagStripe = testBit(1, 5);
        supportsContactIc = testBit(1, 4);
        supportsContactless = testBit(1, 3);
        supportsPrint = testBit(1, 2);
        supportsSignature = testBit(1, 1);
    }

    // no and bit are 1-based; bit 1 is the lowest bit
    private boolean testBit(int no, int bit)
    {
        byte b = bits[no-1];
        bit -= 1;
        // For bits[0] = 0xA1 (1010 0001), bit 8 masks 0x80, bit 6 masks 0x20 and bit 1 masks 0x01,
        // so audio, USB and signature come out true and the rest false.
        return (b & (byte)(1<<bit)) != 0;
    }

    @Override
    public String toString()
    {
        StringBuilder temp = new StringBuilder();
        temp.append("是否支持音频：")
                .append(supportsAudio ? "是" : "否").append("\n")
                .append("是否支持蓝牙：")
                .append(supportsBluetooth ? "是" : "否").append("\n")
                .append("是否支持USB：")
                .append(supportsUsb ? "是" : "否").append("\n")
                .append("是否支持磁条卡：")
                .append(supportsMagStripe ? "是" : "否").append("\n")
                .append("是否支持接触式IC卡：")
                .append(supportsContactIc ? "是" : "否").append("\n")
                .append("是否支持非接触式IC卡：")
                .append(supportsContactless ? "是" : "否").append("\n")
                .append("是否支持打印：")
                .append(supportsPrint ? "是" : "否").append("\n")
                .append("是否支持电子签名：")
                .append(supportsSignature ? "是" : "否").append("\n");
        return temp.toString();
    }
}

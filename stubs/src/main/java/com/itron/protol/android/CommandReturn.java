/*
 * Stand-in for the itron SDK's com.itron.protol.android.CommandReturn: what one reader command answers.
 * Return_Result 0 is success; the other fields are set by the commands that fill them.
 */
package com.itron.protol.android;

public class CommandReturn {
    public byte Return_Result = -1;
    public byte[] terminalParameters;
    public String deviceType;
    public byte[] ksn;
    public int CardType;
    public byte[] Return_CardNo;
    public byte[] Return_PSAMNo;
    public byte[] Return_PSAMTrack;
    public byte[] Return_PAN;
    public byte[] CardSerial;
    public byte[] cardexpiryDate;
    public byte[] emvDataInfo;
    public int resultIC;
    public byte[] resuiltScriptIC;
    public byte[] resuiltDataIC;
    public byte[] transPin;
    public byte[] Return_PSAMMAC;

    CommandReturn(int result) {
        Return_Result = (byte) result;
    }
}

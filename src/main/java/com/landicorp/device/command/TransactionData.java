/*
 * Holds the amounts, date, time and type of a transaction and converts them with toTlvList into
 * EMV TLV entries. These are 9C transaction type, 9F02 amount authorised, 9F03 amount other, 9A
 * transaction date and 9F21 transaction time, plus FF49 for a boolean flag. String values go
 * through HexUtil.fromHex rather than being sent as text.
 */
package com.landicorp.device.command;

import com.landicorp.sdk.util.HexUtil;
import com.landicorp.sdk.util.TlvData;
import java.util.ArrayList;
import java.util.List;

public class TransactionData
{
    private boolean flagOne;
    private boolean flagTwo;
    private boolean flagThree;
    private Boolean flag49;
    private Byte transactionType;
    private String amount;
    private String otherAmount;
    private String date;
    private String time;

    /**
     * Takes a primitive byte that is boxed into the field, so after this call 9C is always
     * emitted.
     */
    public void setTransactionType(byte transactionType) {
        this.transactionType = transactionType;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setFlagOne(boolean flagOne) {
        this.flagOne = flagOne;
    }

    public boolean isFlagOne() {
        return flagOne;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public void setFlagTwo(boolean flagTwo) {
        this.flagTwo = flagTwo;
    }

    public boolean isFlagTwo() {
        return flagTwo;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setFlagThree(boolean flagThree) {
        this.flagThree = flagThree;
    }

    public boolean isFlagThree() {
        return flagThree;
    }

    public Boolean getFlag49() {
        return flag49;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * The boxed Boolean stays null until this is called; afterwards FF49 is emitted with 1 for
     * true and 0 for false.
     */
    public void setFlag49(boolean flag49) {
        this.flag49 = flag49;
    }

    public Byte getTransactionType() {
        return transactionType;
    }

    public String getAmount() {
        return amount;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public List<TlvData> toTlvList() throws Exception
    {
        List<TlvData> parameters = new ArrayList<TlvData>();
        // Entries follow the order FF49, 9C, 9F02, 9F03, 9A, 9F21, and each appears only when its
        // field is non-null.
        if(getFlag49() != null)
            parameters.add(new TlvData("FF49",new byte[]{(byte)(getFlag49() ? 1:0)}));
        if(getTransactionType() != null)
            parameters.add(new TlvData("9C",new byte[]{getTransactionType()}));
        if(getAmount() != null)
        {
            String amt=getAmount();
            parameters.add(new TlvData("9F02",HexUtil.fromHex(amt)));
        }
        if(getOtherAmount() != null)
        {
            String amt=getOtherAmount();
            parameters.add(new TlvData("9F03",HexUtil.fromHex(amt)));
        }
        if(getDate() != null)
        {
            parameters.add(new TlvData("9A",HexUtil.fromHex(getDate())));
        }
        if (getTime() != null){
            parameters.add(new TlvData("9F21",HexUtil.fromHex(getTime())));
        }
        return parameters;
    }
}

/*
 * Stand-in for the Landi SDK's com.landicorp.device.reader.command.TradeInfo: the card details command with
 * the batch number or operator id it hands the reader (sent as the prefix tag FF2D).
 */
package com.landicorp.device.reader.command;

public class TradeInfo extends CardInfo {
    public void setBatchNumber(String batchNumber) {
        setPrefix(batchNumber);
    }

    public void setOperatorId(String operatorId) {
        setPrefix(operatorId);
    }
}

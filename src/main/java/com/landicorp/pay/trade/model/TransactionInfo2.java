/*
 * Adds nothing to TransactionData; processOnlineTrade copies its fields one by one into a fresh
 * TransactionData.
 */
package com.landicorp.pay.trade.model;

import com.landicorp.device.command.TransactionData;

public class TransactionInfo2 extends TransactionData {

}

/*
 * Groups the string fields of one reversal (batch, trace number, amount, terminal, shop, entry
 * mode and reversal code), and toString renders every one of them in that order.
 */
package com.jalsafen.utils.client.bean;

/**
 * 冲正类
 */
public class ReversalInfo {
	public String batchNo;
	public String systemtTrackNo;
	public String amount;
	public String terminalCode;
	public String shopNo;
	public String posEntryModeCode;
	public String reverseCode;

	@Override
	public String toString() {
		return "ReversalInfo [batchNo=" + batchNo + ", systemtTrackNo=" + systemtTrackNo
				+ ", amount=" + amount + ", terminalCode=" + terminalCode
				+ ", shopNo=" + shopNo + ", posEntryModeCode="
				+ posEntryModeCode + ", reverseCode=" + reverseCode + "]";
	}
}

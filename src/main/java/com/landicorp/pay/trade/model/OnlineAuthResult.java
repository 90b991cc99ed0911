/*
 * Result of processOnlineTrade: cryptogram holds the PIN entry bytes, which are null on the 0x8E03
 * path, and iccData holds the cryptogram from the reader's PIN submission reply.
 */
package com.landicorp.pay.trade.model;

public class OnlineAuthResult {
	public enum OnlineDecision {
		APPROVE, DENIAL, ONLINE_REQUEST, IC_FALL_BACK
	}
	private byte[] iccData=null;
	private byte[] cryptogram=null;
	public void setCryptogram(byte[] cryptogram) {
		this.cryptogram = cryptogram;
	}
	public byte[] getCryptogram() {
		return cryptogram;
	}
	public void setIccData(byte[] iccData) {
		this.iccData = iccData;
	}
	public byte[] getIccData() {
		return iccData;
	}
	private OnlineDecision decision=null;
}

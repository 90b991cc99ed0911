/*
 * Input to generateAc: the ARQC bytes and the ICC data in TLV form, from which tags 91, 71 and 72
 * are read.
 */
package com.landicorp.pay.trade.model;

public class CardData {
	private byte[] arqc=null;
	private byte[] iccData=null;
	public CardData() {
	}
	public void setArqc(byte[] arqc) {
		this.arqc = arqc;
	}
	public byte[] getArqc() {
		return arqc;
	}
	public void setIccData(byte[] iccData) {
		this.iccData = iccData;
	}
	public byte[] getIccData() {
		return iccData;
	}
}

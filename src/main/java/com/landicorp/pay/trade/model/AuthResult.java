/*
 * Result of generateAc: it holds the issuer data taken from the cryptogram in the reader's reply
 * to the written issuer authentication data.
 */
package com.landicorp.pay.trade.model;

public class AuthResult {
	public enum AuthDecision {
		DENIAL, APPROVE, IC_TRADE_FAILED
	}
	private byte[]issuerData=null;
	public AuthResult() {
	}
	public void setIssuerData(byte[] issuerData) {
		this.issuerData = issuerData;
	}
	private AuthDecision decision = null;
	
	public byte[] getIssuerData() {
		return issuerData;
	}
	
}

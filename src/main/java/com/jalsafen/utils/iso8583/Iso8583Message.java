/*
 * Serializable holder that pairs parsed ISO 8583 field data with a UnionPayBean. Both fields start
 * null and change only through their setters.
 */
package com.jalsafen.utils.iso8583;

import com.jalsafen.utils.iso8583.codec.TransType;

import java.io.Serializable;

public class Iso8583Message implements Serializable{
	
	private TransType isoData;
	
	private UnionPayBean unionPay;
	
	public TransType getIsoData() {
		return isoData;
	}

	
	public void setUnionPay(UnionPayBean unionPay) {
		this.unionPay = unionPay;
	}


	public void setIsoData(TransType isoData) {
		this.isoData = isoData;
	}



	public UnionPayBean getUnionPay() {
		return unionPay;
	}

	
}

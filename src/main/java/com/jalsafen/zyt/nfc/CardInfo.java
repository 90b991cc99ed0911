/*
 * Holds a card number and holder name; only the card number has a getter.
 */
package com.jalsafen.zyt.nfc;

public class CardInfo {
	 
	String cardNo;
	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	 
	String holder;

	public void setHolder(String holder) {
		this.holder = holder;
	}

}

package com.zaldalia.p27.lib.swiper;

/**
 * The IC card's answer to the host response (its TC data as hex).
 */
public class OnlineResponse {
	private String cardReturn;

	public void setCardReturn(String cardReturn) {
		this.cardReturn = cardReturn;
	}

	public String getTlvData() {
		return cardReturn;
	}
}

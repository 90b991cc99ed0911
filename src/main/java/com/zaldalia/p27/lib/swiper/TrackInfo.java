package com.zaldalia.p27.lib.swiper;

/**
 * Track 2, expiry and card sequence number of an IC card.
 */
public class TrackInfo {
	private String track2;
	private String expired;
	private String cardSequence;

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getTrack2() {
		return track2;
	}

	public void setExpired(String expired) {
		this.expired = expired;
	}

	public String getExpired() {
		return expired;
	}

	public void setCardSequence(String cardSequence) {
		this.cardSequence = cardSequence;
	}

	public String getCardSequence() {
		return cardSequence;
	}
}

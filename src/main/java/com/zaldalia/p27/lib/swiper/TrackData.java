package com.zaldalia.p27.lib.swiper;

/**
 * Track 2 (hex text, D separator, F padding) and card sequence number of an IC card.
 */
public class TrackData {
	private final String track2;
	private final String cardSeqNo;

	public TrackData(String track2, String cardSeqNo) {
		this.track2 = track2;
		this.cardSeqNo = cardSeqNo;
	}

	public String getTrack2() {
		return track2;
	}

	public String getCardSeqNo() {
		return cardSeqNo;
	}
}

package com.newland.controller.common;

/** What an IC card's EMV run hands to the online request: card sequence number, track 2, expiry, field 55. */
public class PBOCResult {

	private final String cardSerialNumber;
	private final String track_2_eqv_data;
	private final String cardExpirationDate;
	private final byte[] ICData;

	public PBOCResult(String cardSerialNumber, String track_2_eqv_data, String cardExpirationDate, byte[] ICData) {
		this.cardSerialNumber = cardSerialNumber;
		this.track_2_eqv_data = track_2_eqv_data;
		this.cardExpirationDate = cardExpirationDate;
		this.ICData = ICData;
	}

	public String getCardSerialNumber() {
		return cardSerialNumber;
	}

	public String getTrack_2_eqv_data() {
		return track_2_eqv_data;
	}

	public String getCardExpirationDate() {
		return cardExpirationDate;
	}

	public byte[] getICData() {
		return ICData;
	}
}

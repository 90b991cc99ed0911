/*
 * Static store that a contactless read fills and the payment screens read afterwards. It cannot be
 * instantiated, and only the nfc package can call clear(). clear() empties the map and resets the
 * string, but the SELECT command keeps its value.
 */
package com.jalsafen.zyt.nfc;

import java.util.HashMap;
import java.util.Map;

/**
 * What the last contactless read left for the payment screens: every primitive tag the card
 * returned (hex tag, e.g. "57" for track 2 equivalent data, to hex value), the PAN sequence
 * number, and the SELECT command the read starts with (NfcBridge resets it before each tag).
 */
public final class NfcSessionCache {
	/** Tag to value of the last card read; cleared when a new read starts. */
	public static final Map<String, String> stringMap = new HashMap<String, String>();

	/**
	 * Despite its name, UINfcPay reads this as the card sequence number (tag 5F34, two digits);
	 * empty when the card has none.
	 */
	public static volatile String expiryDate = "";

	/** The first APDU of a read: SELECT of the contactless directory 2PAY.SYS.DDF01. */
	public static volatile String selectPseCommand = "00A404000E325041592E5359532E4444463031";

	private NfcSessionCache() {
	}

	static void clear() {
		// The map object itself is the lock, because a plain HashMap has no thread safety of its
		// own. Other code that walks the map is only ordered against this clear if it locks the
		// same object.
		synchronized (stringMap) {
			stringMap.clear();
		}
		expiryDate = "";
	}
}

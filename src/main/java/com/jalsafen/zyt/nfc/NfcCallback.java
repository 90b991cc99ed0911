/*
 * Callbacks through which a tag read reports text, errors or card data.
 */
package com.jalsafen.zyt.nfc;

public interface NfcCallback {
	void onResult(String result);
	void onError(String msg);
	void onTagRead(EmvCardSession.BankCardInfo bankCardInfo);
}

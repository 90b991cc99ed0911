/*
 * Signals that an NFC card is being swiped, or reports an error.
 */
package com.dornenex.device.callback;

public interface NfcSwipeCallback
{

	public void onNfcSwiping();

	public void onError(int code, String message);

}

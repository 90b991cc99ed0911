/*
 * Signals that the device is waiting for a card, or errors.
 */
package com.dornenex.device.callback;

public interface WaitingCardCallback
{

	public void onWaitingCard();

	public void onError(int code, String message);

}

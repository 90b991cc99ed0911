/*
 * Signals that the device is waiting for PIN entry, or errors.
 */
package com.dornenex.device.callback;

public interface WaitingPinCallback
{

	public void onWaitingPin();

	public void onError(int code, String message);

}

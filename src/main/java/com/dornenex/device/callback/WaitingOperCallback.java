/*
 * Signals that the device is waiting for user operation, or errors.
 */
package com.dornenex.device.callback;

public interface WaitingOperCallback
{

	public void onWaitingOper();

	public void onError(int code, String message);

}

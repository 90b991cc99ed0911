/*
 * Signals that an operation timed out, or reports an error.
 */
package com.dornenex.device.callback;

public interface TimeoutCallback
{

	public void onTimeout();

	public void onError(int code, String message);

}

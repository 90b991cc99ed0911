/*
 * Signals a waiting state, or reports an error code with message.
 */
package com.dornenex.device.callback;

public interface ProgressCallback
{

	public void onWaiting();

	public void onError(int code, String message);

}

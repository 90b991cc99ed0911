/*
 * Receives a string result through onText, or an error code.
 */
package com.dornenex.device.callback;

public interface StringCallback
{
	public void onText(String data);

	public void onError(int code, String message);
}

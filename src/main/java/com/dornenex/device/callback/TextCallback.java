/*
 * Receives text through onText, or an error code and message.
 */
package com.dornenex.device.callback;

public interface TextCallback
{

	public void onText(String text);

	public void onError(int code, String message);

}

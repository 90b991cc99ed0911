/*
 * Same shape as BytesCallback: byte data or an error.
 */
package com.dornenex.device.callback;

public interface BytesResultCallback
{

	public void onData(byte[] data);

	public void onError(int code, String message);

}

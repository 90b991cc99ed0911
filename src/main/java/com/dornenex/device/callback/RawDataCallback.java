/*
 * Delivers a RawData wrapper around bytes, or an error code.
 */
package com.dornenex.device.callback;

import com.dornenex.device.RawData;

public interface RawDataCallback
{

	public void onRawData(RawData rawData);

	public void onError(int code, String message);

}

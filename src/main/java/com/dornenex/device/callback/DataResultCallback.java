/*
 * Receives each found device as OpenDeviceInput, then onComplete at the end.
 */
package com.dornenex.device.callback;

import com.dornenex.device.OpenDeviceInput;

public interface DataResultCallback
{

	public void onResult(OpenDeviceInput input);

	public void onComplete();

}

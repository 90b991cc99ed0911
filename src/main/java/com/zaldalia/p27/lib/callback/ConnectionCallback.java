/*
 * Reports scan and connection state changes for a device, each one tagged with a request code.
 */
package com.zaldalia.p27.lib.callback;

import com.zaldalia.p27.lib.bluetooth4.DeviceInfo2;

public interface ConnectionCallback {

	void onScanState(int requestCode, DeviceInfo2 device);
	
	void onConnectionState(int requestCode, DeviceInfo2 device);
	
}

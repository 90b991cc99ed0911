package com.zaldalia.p27.lib.callback;

import com.zaldalia.p27.lib.bluetooth4.DeviceInfo2;

/**
 * Both events pass back the requestCode together with the device.
 */
public interface ConnectionCallback {

	void onConnected(int requestCode, DeviceInfo2 device);
	
	void onDisconnected(int requestCode, DeviceInfo2 device);
	
}

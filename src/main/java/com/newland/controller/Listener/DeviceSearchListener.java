/*
 * Called with one found DeviceInfo plus an integer result code.
 */
package com.newland.controller.Listener;

import com.newland.controller.common.DeviceInfo;

public interface DeviceSearchListener {

	void discoverOneDevice(DeviceInfo device, int resultCode);

}

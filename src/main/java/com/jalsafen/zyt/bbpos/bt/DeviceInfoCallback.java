/*
 * Receives the reader's device info table, or null with id 39321.
 */
package com.jalsafen.zyt.bbpos.bt;

import java.util.Hashtable;

public abstract class DeviceInfoCallback {

	public abstract void onDeviceInfo(int i, 
									 Hashtable<String, String> deviceInfoData);
}

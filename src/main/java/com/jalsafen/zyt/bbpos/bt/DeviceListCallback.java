/*
 * Receives scanned Bluetooth devices, or a null list with id 39321.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public abstract class DeviceListCallback {
	
	public abstract void onDeviceListResult(int boxId, List<BluetoothDevice> arg0);
}

/*
 * Wraps a BluetoothLink to connect to one address, send commands and read replies. connect closes
 * any link that is still open before building a new one. send and writeChunk check the live link
 * state first and return null or 0 when it is disconnected. The isConnected field is refreshed
 * from the link on each call.
 */
package com.zaldalia.p27.lib.connection;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zaldalia.p27.lib.bluetooth4.DeviceInfo2;
import com.zaldalia.p27.lib.util.BleLog;

@SuppressLint("NewApi")
public class DeviceConnector extends Thread {

	private boolean isConnected = false;
	private BluetoothLink bluetooth = new BluetoothLink();
	private byte[] buffer = new byte[5000];

	/**
	 * timeout goes straight to the new link's connect; the previous link is closed here but not
	 * released, unlike in disconnect.
	 */
	public void connect(String address, Context context, long timeout) {
		isConnected = bluetooth.isConnected();
		if (isConnected) {
			BleLog.log("ConnectDevice", "connectDevice is connection begfore");
			bluetooth.close();
			BleLog.log("ConnectDevice", "connectDevice is connection after");
		}
		BleLog.log("ConnectDevice", "connectDevice::new BlueCom");
		bluetooth = new BluetoothLink(address, context);
		isConnected = bluetooth.connect(timeout);
	}

	public boolean isConnected() {
		isConnected = bluetooth.isConnected();
		return isConnected;
	}

	/**
	 * Returns null when the link is disconnected, when data is null, when nothing was written or
	 * when the read gives null. For example, 450 bytes go out as a 200-byte write and then a
	 * 250-byte write, while 120 bytes go out in one write; anything over 200 bytes is sent in
	 * exactly two writes.
	 */
	public byte[] send(byte[] data, int writeTime) {

		isConnected = bluetooth.isConnected();
		if(!isConnected) return null;
		
		if (data == null) {
			return null;
		}

		BleLog.log("ConnectDevice", "orderStr::" + BleLog.toHex(data));
		int c = 0;
		int i = 0;
		int pkgSize = 200;
		byte[] inturruptData;
		// The first 200 bytes go out as a separate packet, the rest follows in one more write
		if (data.length > pkgSize) {
			inturruptData = new byte[pkgSize];
			System.arraycopy(data, 0, inturruptData, 0, pkgSize);
			c = bluetooth.write(inturruptData, writeTime);
			BleLog.log("ConnectDevice", "c::" + c);
			i = pkgSize;
		}

		// i is 0 for short data, so this copies the whole array; for long data it copies from
		// offset 200 to the end.
		inturruptData = new byte[data.length - i];
		System.arraycopy(data, i, inturruptData, 0, inturruptData.length);
		c += bluetooth.write(inturruptData, writeTime);

		BleLog.log("ConnectDevice", "len::" + c);
		// The reply replaces the preallocated buffer, so its length is whatever the link returns.
		buffer = bluetooth.read();
		if (c <= 0 || buffer == null)
			return null;
		return buffer;
	}

	/**
	 * Sends data in a single write and returns its length only when all of it was written; a short
	 * or failed write, a null array or a closed link each yield 0.
	 */
	public int writeChunk(byte[] data, int writeTime) {

		isConnected = bluetooth.isConnected();
		if(!isConnected) return 0;
		
		if (data == null) {
			return 0;
		}

		BleLog.log("ConnectDevice", "orderStr::" + BleLog.toHex(data));
		int c = bluetooth.write(data, writeTime);
		BleLog.log("ConnectDevice", "c::" + c);
		if(c == data.length) return c;
		return 0;
	}
	
	/**
	 * Releases the link and then closes it, and always returns false.
	 */
	public boolean disconnect() {
		BleLog.log("ConnectDevice", "disconnectDevice before");
		bluetooth.release();
		bluetooth.close();
		BleLog.log("ConnectDevice", "disconnectDevice after");
		isConnected = false;
		return isConnected;
	}

	/**
	 * Returns null when not connected, and the RSSI is turned into a string for DeviceInfo2.
	 */
	public DeviceInfo2 getDeviceInfo() {

		if (bluetooth.isConnected()){
			String name = bluetooth.getName();
			String address = bluetooth.getAddress();
			int rssi = bluetooth.getRssi();
			return new DeviceInfo2(name, address, rssi + "");
		}
		return null;
	}
}

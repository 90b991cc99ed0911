/*
 * Each create call builds a new BluetoothApiImpl, which releases the previous BleService; instance
 * keeps only the latest.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.content.Context;

public class BluetoothFactory {

	private static BluetoothApi instance = null;

	public static synchronized BluetoothApi create(Context context) {
		instance = new BluetoothApiImpl(context);
		return instance;
	}
}

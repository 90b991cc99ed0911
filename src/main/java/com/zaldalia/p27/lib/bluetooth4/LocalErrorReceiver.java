/*
 * Relays a local error broadcast to the subclass as a code, message and device address. The code
 * is 100 when its extra is missing, and the strings are null when theirs are.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class LocalErrorReceiver extends BroadcastReceiver {
	public abstract void onLocalDeviceError(int errCode, String errMsg, String deviceAddr);

	@Override
	public void onReceive(Context context, Intent intent) {
		int errCode = intent.getIntExtra(AppConfig.EXTRA_ERROR_CODE, 100);
		String errorMsg = intent.getStringExtra(AppConfig.EXTRA_ERROR_MESSAGE);
		String deviceAddr = intent.getStringExtra(AppConfig.EXTRA_ADDRESS);
		onLocalDeviceError(errCode, errorMsg, deviceAddr);
	}
}

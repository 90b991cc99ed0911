/*
 * Relays a connection-state broadcast to the subclass as an address and a state. A missing state
 * extra reads as 0, which equals BluetoothProfile.STATE_DISCONNECTED.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ConnectionStateReceiverBase extends BroadcastReceiver{

	public abstract void onConnectionState(String deviceAdress, int state);
	@Override
	public void onReceive(Context context, Intent intent) {
		String deviceAdress = intent.getStringExtra(AppConfig.EXTRA_ADDRESS);
		int state = intent.getIntExtra(AppConfig.EXTRA_STATE, 0);
		onConnectionState(deviceAdress, state);
	}

}

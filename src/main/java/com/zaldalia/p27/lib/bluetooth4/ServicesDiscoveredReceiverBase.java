package com.zaldalia.p27.lib.bluetooth4;

import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Unpacks the address and the discovered services (a list of BTServiceProfile) from the intent.
 */
public abstract class ServicesDiscoveredReceiverBase extends BroadcastReceiver {

	public abstract void onServicesDiscovered(String address, List<BluetoothGattService> services);

	@Override
	public void onReceive(Context context, Intent intent) {
		String address = intent.getStringExtra(AppConfig.EXTRA_ADDRESS);
		ArrayList<BTServiceProfile> profiles = intent.getParcelableArrayListExtra(AppConfig.EXTRA_SERVICE);
		onServicesDiscovered(address,
				BTServiceProfile.toServices(profiles != null ? profiles : new ArrayList<BTServiceProfile>()));
	}
}

/*
 * Base for characteristic broadcasts. onReceive unpacks the address, the parcelled service and
 * characteristic profiles, and the status. It passes them, with the characteristic's current
 * value, to the subclass hook; BleService extends it for changed, read and write events.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CharacteristicReceiver extends BroadcastReceiver {
	public abstract void onCharacteristicEvent(String deviceAddress,
			BluetoothGattService gattService,
			BluetoothGattCharacteristic characteristic,
			byte[] chValue, int status);

	@Override
	public void onReceive(Context context, Intent intent) {
		String deviceAddress = intent
				.getStringExtra(AppConfig.EXTRA_ADDRESS);
		BTServiceProfile gattServiceProfile = intent
				.getParcelableExtra(AppConfig.EXTRA_SERVICE);
		BTCharacteristicProfile characteristicProfile = intent
				.getParcelableExtra(AppConfig.EXTRA_CHARACTERISTIC);
		int status = intent.getIntExtra(AppConfig.EXTRA_STATUS, 0);
		// Both profile extras must be present, because their wrapped objects are read without null
		// checks; status is 0 when absent.
		onCharacteristicEvent(deviceAddress,
				gattServiceProfile.getService(),
				characteristicProfile.getCharacteristic(),
				characteristicProfile.getCharacteristic().getValue(), status);
	}
}

/*
 * Relays a device-found broadcast to the subclass as the parcelled BluetoothDevice and its RSSI.
 * The RSSI defaults to 0 and the device is null when the extra is absent.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class DeviceDiscoveryReceiver extends BroadcastReceiver {
    public abstract void onDeviceDiscovered(BluetoothDevice device, int rssi);

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent
                .getParcelableExtra(AppConfig.EXTRA_DEVICE);
        int rssi = intent.getIntExtra(AppConfig.EXTRA_RSSI, 0);
        onDeviceDiscovered(device, rssi);
    }
}

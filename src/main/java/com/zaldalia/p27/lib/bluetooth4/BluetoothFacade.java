/*
 * Passes each call straight to a BluetoothApi that BluetoothFactory makes from a Context, with
 * each method forwarding to one call on it. The no-argument constructor leaves that manager null,
 * so calls need an instance built with a Context.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.content.Context;

import java.util.List;

public class BluetoothFacade {

    private BluetoothApi manager;

    public BluetoothFacade(){
    }

    public BluetoothFacade(Context baseContext) {
        manager = BluetoothFactory.create(baseContext);
    }

    /**
     * Only stops the scan; removeDevice is the call that disconnects a given address.
     */
    public void disconnect() {
        manager.stopScan();
    }

    public void setListener(ResultCallback resultCallback) {
        manager.setCallback(resultCallback);
    }

    public void connect(String address) {
        manager.connect(address);
    }

    public void scanFor(List<String> serviceUuids, long timeout) {
        manager.startScan(serviceUuids, timeout);
    }

    /**
     * Returns whatever the manager's write gives back for the command within the timeout.
     */
    public byte[] transmit(byte[] command, int timeout) {
        return manager.write(command, timeout);
    }

    public void removeDevice(String device) {
        manager.disconnect(device);
    }
}

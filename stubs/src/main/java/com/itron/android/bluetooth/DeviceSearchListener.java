/*
 * Stand-in for the itron SDK's com.itron.android.bluetooth.DeviceSearchListener.
 */
package com.itron.android.bluetooth;

public interface DeviceSearchListener {
    void discoverOneDevice(DeviceInfo deviceInfo);

    void discoverComplete();

    void disConnected();
}

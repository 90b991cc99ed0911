/*
 * Callback raised with an error code when the adapter relays a device-plugged event.
 */
package com.jalsafen.zyt.bbpos;

public abstract class DevicePluggedCallback {
    public abstract void onDevicePlugged(int errCode);
}

/*
 * Callback raised with an error code when the adapter relays a device-unplugged event.
 */
package com.jalsafen.zyt.bbpos;

public abstract class DeviceUnpluggedCallback {
    public abstract void onDeviceUnplugged(int errCode);
}

/*
 * Callback that receives the reader's device-presence flag together with an error code.
 */
package com.jalsafen.zyt.bbpos;

public abstract class DeviceHereCallback {
    public abstract void onDeviceHere(int errCode, boolean flag);
}

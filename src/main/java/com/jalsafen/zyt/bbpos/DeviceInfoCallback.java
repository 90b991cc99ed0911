/*
 * Callback that receives the reader's device information table together with an error code.
 */
package com.jalsafen.zyt.bbpos;

import java.util.Hashtable;

public abstract class DeviceInfoCallback {
    public abstract void onDeviceInfo(int errCode, Hashtable<String, String> deviceInfo);
}

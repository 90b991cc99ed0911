/* Stand-in for the Newland ME SDK's ConnUtils: the one device manager of the app. */
package com.newland.me;

public final class ConnUtils {
    private static final DeviceManager MANAGER = new DeviceManager();

    private ConnUtils() {
    }

    public static DeviceManager getDeviceManager() {
        return MANAGER;
    }
}

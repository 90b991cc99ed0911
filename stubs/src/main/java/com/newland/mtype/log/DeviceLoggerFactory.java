/* Stand-in for the Newland ME SDK's DeviceLoggerFactory. */
package com.newland.mtype.log;

public final class DeviceLoggerFactory {
    private DeviceLoggerFactory() {
    }

    public static DeviceLogger getLogger(Class<?> c) {
        return new DeviceLogger(c.getSimpleName());
    }
}

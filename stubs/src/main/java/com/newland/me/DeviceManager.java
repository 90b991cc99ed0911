/* Stand-in for the Newland ME SDK's DeviceManager: connects one reader at a time; each driver's reader keeps its keys across connections. */
package com.newland.me;

import android.content.Context;

import com.newland.mtype.Device;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;

import java.util.HashMap;
import java.util.Map;

public class DeviceManager {
    public enum DeviceConnState { CONNECTED, DISCONNECTED }

    private final Map<String, Device> readers = new HashMap<String, Device>();
    private Device device;
    private Device pending;
    private DeviceConnState state = DeviceConnState.DISCONNECTED;

    /**
     * The connection params and listener are ignored: the reader is picked by driver name alone,
     * and init only stages it for connect.
     */
    public synchronized void init(Context context, String driverName, DeviceConnParams params, DeviceEventListener<?> listener) {
        boolean me11 = driverName.endsWith("ME11Driver");
        Device d = readers.get(driverName);
        if (d == null) {
            d = me11 ? new Device("ME1100000000001", "ME11") : new Device("N300000000000001", "ME30");
            readers.put(driverName, d);
        }
        pending = d;
    }

    public synchronized void connect() {
        if (pending != null) {
            device = pending;
            state = DeviceConnState.CONNECTED;
        }
    }

    public synchronized void destroy() {
        state = DeviceConnState.DISCONNECTED;
    }

    public synchronized Device getDevice() {
        return device;
    }

    public synchronized DeviceConnState getDeviceConnState() {
        return state;
    }
}

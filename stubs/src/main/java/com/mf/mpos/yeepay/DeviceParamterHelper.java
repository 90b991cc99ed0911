/*
 * Stand-in for the MF SDK's yeepay adapter piece com.mf.mpos.yeepay.DeviceParamterHelper: the device
 * parameters, kept as long as the process (the reader's parameter memory).
 */
package com.mf.mpos.yeepay;

import com.mpos.device.api.DeviceParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceParamterHelper {
    private static final Map<DeviceParam, String> store = new HashMap<DeviceParam, String>();

    public synchronized void addParameters(Map<DeviceParam, String> params) {
        store.putAll(params);
    }

    public synchronized Map<DeviceParam, String> getParameters(List<DeviceParam> keys) {
        Map<DeviceParam, String> m = new HashMap<DeviceParam, String>();
        for (DeviceParam k : keys) m.put(k, store.get(k));
        return m;
    }

    public synchronized String getParameter(DeviceParam key) {
        return store.get(key);
    }

    public synchronized void addParameter(DeviceParam key, String value) {
        store.put(key, value);
    }
}

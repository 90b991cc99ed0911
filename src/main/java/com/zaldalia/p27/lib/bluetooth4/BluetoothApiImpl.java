package com.zaldalia.p27.lib.bluetooth4;

import android.content.Context;

import java.util.List;

public class BluetoothApiImpl implements BluetoothApi {

    /**
     * Static, so every BluetoothApiImpl delegates to the most recently created BleService.
     * Creating a new one replaces the service for all earlier instances, and releases the one replaced.
     */
    private static BleService service;

    public BluetoothApiImpl(Context context) {
        if (service != null) {
            service.release();
        }
        service = new BleService(context);
    }

    @Override
    public void stopScan() {
        service.stopScan();
    }

    @Override
    public void setCallback(ResultCallback callback) {
        service.setCallback(callback);
    }

    @Override
    public void connect(String ka) {
        service.connect(ka);
    }

    @Override
    public void startScan(List<String> uuids, long scanMillis) {
        service.startScan(uuids, scanMillis);
    }

    @Override
    public byte[] write(byte[] requestData, int timeout) {
        return service.write(requestData, timeout);
    }

    @Override
    public void disconnect(String ka) {
        service.disconnect(ka);
    }

}

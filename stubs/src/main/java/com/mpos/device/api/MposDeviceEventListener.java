/*
 * Stand-in for the yeepay mPOS device API's com.mpos.device.api.MposDeviceEventListener: the outcome of connecting a device, and its closing.
 */
package com.mpos.device.api;

public interface MposDeviceEventListener {
    void closed();

    void success(MposDevice device);

    void fail(String msg);
}

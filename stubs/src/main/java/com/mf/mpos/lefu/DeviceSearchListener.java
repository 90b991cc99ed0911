/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.DeviceSearchListener.
 */
package com.mf.mpos.lefu;


public interface DeviceSearchListener {
    void discoverOneDevice(DeviceInfo device);

    void discoverComplete();
}

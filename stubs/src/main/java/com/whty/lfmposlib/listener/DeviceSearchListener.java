/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.DeviceSearchListener.
 */
package com.whty.lfmposlib.listener;

import com.whty.lfmposlib.util.DeviceInfo;

public interface DeviceSearchListener {
    void discoverOneDevice(DeviceInfo device);

    void discoverComplete();
}

/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.OpenDeviceListener.
 */
package com.whty.lfmposlib.listener;

public interface OpenDeviceListener {
    void openSucc();

    void onError(int code, String message);
}

/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.CloseDeviceListener.
 */
package com.whty.lfmposlib.listener;

public interface CloseDeviceListener {
    void closeSucc();

    void onError(int code, String message);
}

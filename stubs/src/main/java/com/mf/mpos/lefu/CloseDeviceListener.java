/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.CloseDeviceListener.
 */
package com.mf.mpos.lefu;

public interface CloseDeviceListener {
    void closeSucc();

    void onError(int code, String message);
}

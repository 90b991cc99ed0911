/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.OpenDeviceListener.
 */
package com.mf.mpos.lefu;

public interface OpenDeviceListener {
    void openSucc();

    void onError(int code, String message);
}

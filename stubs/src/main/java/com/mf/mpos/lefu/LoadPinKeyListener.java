/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.LoadPinKeyListener.
 */
package com.mf.mpos.lefu;

public interface LoadPinKeyListener {
    void onLoadPinKeySucc();

    void onError(int code, String message);
}

/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.LoadPinKeyListener.
 */
package com.whty.lfmposlib.listener;

public interface LoadPinKeyListener {
    void onLoadPinKeySucc();

    void onError(int code, String message);
}

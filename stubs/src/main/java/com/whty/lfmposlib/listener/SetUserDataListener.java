/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.SetUserDataListener.
 */
package com.whty.lfmposlib.listener;

public interface SetUserDataListener {
    void onSetUserDataSucc();

    void onError(int code, String message);
}

/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.LoadMasterKeyListener.
 */
package com.whty.lfmposlib.listener;

public interface LoadMasterKeyListener {
    void onLoadMasterKeySucc();

    void onError(int code, String message);
}

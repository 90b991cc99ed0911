/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.LoadMacKeyListener.
 */
package com.whty.lfmposlib.listener;

public interface LoadMacKeyListener {
    void onLoadMacKeySucc();

    void onError(int code, String message);
}

/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.GetPANListener.
 */
package com.whty.lfmposlib.listener;

public interface GetPANListener {
    void onGetPANSucc(String pan);

    void onError(int code, String message);
}

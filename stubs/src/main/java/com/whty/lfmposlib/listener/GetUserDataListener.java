/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.GetUserDataListener.
 */
package com.whty.lfmposlib.listener;

public interface GetUserDataListener {
    void onGetUserDataSucc(String data);

    void onError(int code, String message);
}

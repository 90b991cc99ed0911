/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.PBOCStopListener.
 */
package com.whty.lfmposlib.listener;

public interface PBOCStopListener {
    void onPBOCStopSuccess();

    void onError(int code, String message);
}

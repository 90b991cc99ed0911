/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.CalcMacListener.
 */
package com.whty.lfmposlib.listener;

public interface CalcMacListener {
    void onCalcMacSucc(byte[] mac);

    void onError(int code, String message);
}

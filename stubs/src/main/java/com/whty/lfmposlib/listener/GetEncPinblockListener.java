/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.GetEncPinblockListener.
 */
package com.whty.lfmposlib.listener;

public interface GetEncPinblockListener {
    void GetEncPinblockSucc(byte[] encPinblock);

    void onError(int code, String message);
}

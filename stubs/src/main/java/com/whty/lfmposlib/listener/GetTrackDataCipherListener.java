/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.GetTrackDataCipherListener.
 */
package com.whty.lfmposlib.listener;

public interface GetTrackDataCipherListener {
    void onGetTrackDataCipherSucc(String track1, String track2, String track3, String pan);

    void onError(int code, String message);
}

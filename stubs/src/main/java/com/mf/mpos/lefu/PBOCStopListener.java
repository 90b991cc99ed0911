/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.PBOCStopListener.
 */
package com.mf.mpos.lefu;

public interface PBOCStopListener {
    void onPBOCStopSuccess();

    void onError(int code, String message);
}

/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.PBOCStartListener.
 */
package com.mf.mpos.lefu;


public interface PBOCStartListener {
    void onPBOCStartSuccess(StartPBOCResult result);

    void onError(int code, String message);
}

/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.PBOCOnlineDataProcessListener.
 */
package com.mf.mpos.lefu;


public interface PBOCOnlineDataProcessListener {
    void onPBOCOnlineDataProcess(OnlineDataProcessResult result);

    void onError(int code, String message);
}

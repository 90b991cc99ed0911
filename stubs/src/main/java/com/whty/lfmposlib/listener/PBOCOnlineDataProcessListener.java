/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener.
 */
package com.whty.lfmposlib.listener;

import com.whty.lfmposlib.util.OnlineDataProcessResult;

public interface PBOCOnlineDataProcessListener {
    void onPBOCOnlineDataProcess(OnlineDataProcessResult result);

    void onError(int code, String message);
}

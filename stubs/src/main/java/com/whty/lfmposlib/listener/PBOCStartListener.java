/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.PBOCStartListener.
 */
package com.whty.lfmposlib.listener;

import com.whty.lfmposlib.util.StartPBOCResult;

public interface PBOCStartListener {
    void onPBOCStartSuccess(StartPBOCResult result);

    void onError(int code, String message);
}

/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.EMVProcessListener.
 */
package com.whty.lfmposlib.listener;

import com.whty.lfmposlib.util.MPosEMVProcessResult;

public interface EMVProcessListener {
    void onEMVProcessSucc(MPosEMVProcessResult result);

    void onError(int code, String message);
}

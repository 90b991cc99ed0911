/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.EMVProcessListener.
 */
package com.mf.mpos.lefu;


public interface EMVProcessListener {
    void onEMVProcessSucc(MPosEMVProcessResult result);

    void onError(int code, String message);
}

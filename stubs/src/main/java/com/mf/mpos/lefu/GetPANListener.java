/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.GetPANListener.
 */
package com.mf.mpos.lefu;

public interface GetPANListener {
    void onGetPANSucc(String pan);

    void onError(int code, String message);
}

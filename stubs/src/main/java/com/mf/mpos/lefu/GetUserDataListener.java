/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.GetUserDataListener.
 */
package com.mf.mpos.lefu;

public interface GetUserDataListener {
    void onGetUserDataSucc(String data);

    void onError(int code, String message);
}

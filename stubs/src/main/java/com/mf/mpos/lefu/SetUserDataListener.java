/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.SetUserDataListener.
 */
package com.mf.mpos.lefu;

public interface SetUserDataListener {
    void onSetUserDataSucc();

    void onError(int code, String message);
}

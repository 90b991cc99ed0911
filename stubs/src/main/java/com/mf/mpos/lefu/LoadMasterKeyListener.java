/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.LoadMasterKeyListener.
 */
package com.mf.mpos.lefu;

public interface LoadMasterKeyListener {
    void onLoadMasterKeySucc();

    void onError(int code, String message);
}

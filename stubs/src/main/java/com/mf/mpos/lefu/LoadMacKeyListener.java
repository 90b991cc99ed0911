/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.LoadMacKeyListener.
 */
package com.mf.mpos.lefu;

public interface LoadMacKeyListener {
    void onLoadMacKeySucc();

    void onError(int code, String message);
}

/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.GetEncPinblockListener.
 */
package com.mf.mpos.lefu;

public interface GetEncPinblockListener {
    void GetEncPinblockSucc(byte[] encPinblock);

    void onError(int code, String message);
}

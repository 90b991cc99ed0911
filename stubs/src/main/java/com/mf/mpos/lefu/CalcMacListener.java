/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.CalcMacListener.
 */
package com.mf.mpos.lefu;

public interface CalcMacListener {
    void onCalcMacSucc(byte[] mac);

    void onError(int code, String message);
}

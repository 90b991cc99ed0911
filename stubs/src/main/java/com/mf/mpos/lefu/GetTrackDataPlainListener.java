/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.GetTrackDataPlainListener.
 */
package com.mf.mpos.lefu;

public interface GetTrackDataPlainListener {
    void onGetTrackDataPlainSucc(String track1, String track2, String track3);

    void onError(int code, String message);
}

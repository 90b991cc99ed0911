/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.WaitingCardListener.
 */
package com.mf.mpos.lefu;


public interface WaitingCardListener {
    void onWaitingCardSucc(CardType cardType);

    void onError(int code, String message);
}

/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.listener.WaitingCardListener.
 */
package com.whty.lfmposlib.listener;

import com.whty.lfmposlib.command.CardType;

public interface WaitingCardListener {
    void onWaitingCardSucc(CardType cardType);

    void onError(int code, String message);
}

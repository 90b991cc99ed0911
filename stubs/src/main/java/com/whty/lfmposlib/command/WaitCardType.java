/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.command.WaitCardType: the cards a wait accepts.
 */
package com.whty.lfmposlib.command;

public enum WaitCardType {
    MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD
}

/*
 * Stand-in for the WHTY (TY) mPOS SDK's com.whty.lfmposlib.command.CardType: the kind of card found.
 */
package com.whty.lfmposlib.command;

public enum CardType {
    MAGNETIC_CARD, IC_CARD, RF_CARD
}

/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.CardType: the kind of card found.
 */
package com.mf.mpos.lefu;

public enum CardType {
    MAGNETIC_CARD, IC_CARD, RF_CARD
}

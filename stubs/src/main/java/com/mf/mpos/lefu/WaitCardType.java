/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.WaitCardType: the cards a wait accepts.
 */
package com.mf.mpos.lefu;

public enum WaitCardType {
    MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD
}

package com.zaldalia.p27.lib.swiper;

/**
 * Which card kinds a read waits for.
 */
public enum CardReadMode {
	MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD
}

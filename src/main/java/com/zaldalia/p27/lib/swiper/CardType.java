package com.zaldalia.p27.lib.swiper;

/**
 * The kinds of card a read accepts or finds.
 */
public enum CardType {
	MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD
}

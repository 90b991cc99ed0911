/*
 * Chooses magnetic-stripe, chip, or combined magnetic-and-chip swipe mode.
 */
package com.dornenex.device;

public enum SwipeCardMode
{

	MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD

}

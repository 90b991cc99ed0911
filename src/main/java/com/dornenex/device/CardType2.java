package com.dornenex.device;

/**
 * The kind of card that was read: magnetic stripe, IC chip, or NFC.
 */
public enum CardType2
{

	MAGNETIC_CARD, // 磁条卡
	IC_CARD, // IC卡
	NFC

}

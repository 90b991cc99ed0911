package com.zaldalia.p27.lib.swiper;

/**
 * The kind of card the reader detected, or an error.
 */
public interface SwipeListener {
	void onCardDetected(CardType type);

	void onError(int code, String message);
}

/*
 * Reports a card wait: a CardType on success, a numeric code and text otherwise.
 */
package com.zaldalia.p27.lib.swiper;

/**
 * The kind of card presented (its name is kept as the link flag), or an error.
 */
public interface WaitingCardListener {
	void onWaitingCardSucc(CardType type);

	void onError(int code, String message);
}

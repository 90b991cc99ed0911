package com.zaldalia.p27.lib.swiper;

/**
 * The card number read, or an error.
 */
public interface PanListener {
	void onResult(String pan);

	void onError(int code, String message);
}

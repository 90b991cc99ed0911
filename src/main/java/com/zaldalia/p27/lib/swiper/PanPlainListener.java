package com.zaldalia.p27.lib.swiper;

/**
 * The card number read, or an error.
 */
public interface PanPlainListener {
	void onGetPanSucc(String pan);

	void onError(int code, String message);
}

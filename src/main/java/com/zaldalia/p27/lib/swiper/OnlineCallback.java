package com.zaldalia.p27.lib.swiper;

/**
 * The card's answer to the host response, or an error.
 */
public interface OnlineCallback {
	void onResult(OnlineResponse response);

	void onError(int code, String message);
}

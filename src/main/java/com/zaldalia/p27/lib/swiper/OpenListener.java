package com.zaldalia.p27.lib.swiper;

/**
 * Told when the reader is connected, or why not.
 */
public interface OpenListener {
	void onSuccess();

	void onError(int code, String message);
}

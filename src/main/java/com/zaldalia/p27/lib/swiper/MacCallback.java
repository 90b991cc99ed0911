package com.zaldalia.p27.lib.swiper;

/**
 * The MAC the reader computed, or an error.
 */
public interface MacCallback {
	void onResult(byte[] mac);

	void onError(int code, String message);
}

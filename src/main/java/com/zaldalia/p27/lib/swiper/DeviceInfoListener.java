package com.zaldalia.p27.lib.swiper;

/**
 * The user data (index 0) or key data (index 1) read from the reader, or an error.
 */
public interface DeviceInfoListener {
	void onResult(String data);

	void onError(int code, String message);
}

package com.zaldalia.p27.lib.swiper;

/**
 * Told when the key has been loaded into the reader, or why not.
 */
public interface MasterKeyListener {
	void onSuccess();

	void onError(int code, String message);
}

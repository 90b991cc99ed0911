/*
 * Reports a write's outcome; only a failure carries data, a code and text.
 */
package com.zaldalia.p27.lib.swiper;

/**
 * Told when user data has been written to the reader, or why not.
 */
public interface UpdateUserDataListener {
	void onUpdateSucc();

	void onError(int code, String message);
}

/*
 * Success takes no arguments; failure passes a numeric code and its message text.
 */
package com.zaldalia.p27.lib.swiper;

/**
 * Told when the PIN key has been loaded (a()), or why not.
 */
public interface p {
	void a();

	void a(int code, String message);
}

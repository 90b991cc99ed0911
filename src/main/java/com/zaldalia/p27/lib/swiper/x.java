/*
 * The no-argument a marks success; failures arrive with a numeric code and text.
 */
package com.zaldalia.p27.lib.swiper;

/**
 * Told when user data has been written to the reader (a()), or why not.
 */
public interface x {
	void a();

	void a(int code, String message);
}

/*
 * Overloads of a: a String argument means success, an int and a String mean failure.
 */
package com.zaldalia.p27.lib.swiper;

/**
 * The user data read from the reader (a(text)), or an error.
 */
public interface m {
	void a(String data);

	void a(int code, String message);
}

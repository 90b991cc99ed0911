/*
 * The no-argument a means success; the int and String overload means failure.
 */
package com.zaldalia.p27.lib.swiper;

/**
 * Told when the MAC key has been loaded (a()), or why not.
 */
public interface n {
	void a();

	void a(int code, String message);
}

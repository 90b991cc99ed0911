/*
 * Same shape as the other key listeners: a no-argument success and a coded failure.
 */
package com.zaldalia.p27.lib.swiper;

/**
 * Told when the master key has been loaded (a()), or why not.
 */
public interface o {
	void a();

	void a(int code, String message);
}

/*
 * Neither overload has a default, so an implementer must handle both outcomes.
 */
package com.zaldalia.p27.lib.swiper;

/**
 * Told when the reader is connected (a()), or why not.
 */
public interface s {
	void a();

	void a(int code, String message);
}

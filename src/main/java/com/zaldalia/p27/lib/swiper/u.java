/*
 * Neither overload is a default; the one taking r is the success path.
 */
package com.zaldalia.p27.lib.swiper;

/**
 * The IC card's answer to the host response (a(r)), or an error.
 */
public interface u {
	void a(r response);

	void a(int code, String message);
}

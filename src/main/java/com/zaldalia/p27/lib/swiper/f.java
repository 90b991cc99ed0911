/*
 * Both overloads are abstract, so an implementer must handle every found device and the end.
 */
package com.zaldalia.p27.lib.swiper;

/**
 * Each reader a search finds (a(e)), then the search's end (a()).
 */
public interface f {
	void a(com.zaldalia.p27.lib.c.e device);

	void a();
}

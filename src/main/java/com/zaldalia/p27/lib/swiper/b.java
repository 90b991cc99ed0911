/*
 * The overloads of a split by argument: bytes on success, a code and text on failure.
 */
package com.zaldalia.p27.lib.swiper;

/**
 * The MAC the reader computed (a(bytes)), or an error.
 */
public interface b {
	void a(byte[] mac);

	void a(int code, String message);
}

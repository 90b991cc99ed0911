/*
 * A bare holder: a is public, mutable and unchecked, and it is null until assigned.
 */
package com.zaldalia.p27.lib.swiper;

/**
 * The host's answer handed to the IC card: a, the response code (field 39).
 */
public class t {
	public String a;
}

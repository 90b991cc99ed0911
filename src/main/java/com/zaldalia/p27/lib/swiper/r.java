package com.zaldalia.p27.lib.swiper;

/**
 * The IC card's answer to the host response: a, its TC data as hex.
 */
public class r {
	public String a;
}

package com.zaldalia.p27.lib.c;

/**
 * A P27 reader as the search lists it and the connect call takes it: b() gives what b(String) set,
 * a() what c(String) set. The search sets b to the reader's name and c to its address (the search
 * screen filters on b() and keeps a() as the address); the connect screen sets b to the address and c
 * to the name.
 */
public class e {

	private String first;

	private String second;

	public String a() {
		return second;
	}

	public String b() {
		return first;
	}

	public void b(String value) {
		this.first = value;
	}

	public void c(String value) {
		this.second = value;
	}
}

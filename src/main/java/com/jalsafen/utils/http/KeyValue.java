/*
 * Key and value are public and mutable; with no equals, two pairs compare by identity.
 */
package com.jalsafen.utils.http;

/** A pair of strings, e.g. a server's errCode (key) and errMsg (value). */
public class KeyValue {
	public String key;
	public String value;

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
}

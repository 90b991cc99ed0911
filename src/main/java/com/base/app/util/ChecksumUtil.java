/*
 * Hashes the body's UTF-8 bytes with MD5 and returns ByteEncoder's text of the 16-byte digest; a
 * null body throws before any hashing.
 */
package com.base.app.util;

import java.security.MessageDigest;

import util.codec.ByteEncoder;

/**
 * The text whose CRC32 a push packet carries: the Base64 of the MD5 of the UTF-8 body, the same
 * that BackService computes before it writes a packet.
 */
public class ChecksumUtil {
	public static String checksumInput(String body) throws Exception {
		MessageDigest dg = MessageDigest.getInstance("MD5");
		return new ByteEncoder().encode(dg.digest(body.getBytes("utf-8")));
	}
}

/*
 * Builds random strings by drawing each character uniformly from 62 digits and mixed-case letters
 * with one shared SecureRandom.
 */
package com.pay.common.util;

import java.security.SecureRandom;

public class RandomCodeUtil {
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * 生成指定长度的随机字母数字串
	 */
	public static String genRandomCode(int length) {
		String str = "0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";
		// A length of zero yields an empty string.
		char[] cs = new char[length];
		for (int x = 0; x < length; x++) {
			cs[x] = str.charAt(RANDOM.nextInt(str.length()));
		}
		return new String(cs);
	}
	
	public static void main(String[] args) {
		System.out.println(genRandomCode(8));
	}
}

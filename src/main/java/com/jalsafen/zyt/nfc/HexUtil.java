/*
 * Converts between byte arrays and uppercase hex text, two characters per byte.
 */
package com.jalsafen.zyt.nfc;

// 二进制数据与十六进制字符串转换工具类
public final class HexUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * 将字节组转换成十六进制字符串
     * @param bytes 字节数组
     * @return 字符串
     */
	public static String bytesToHex(byte[] bytes) {
		char[] buf = new char[2 * bytes.length];
		int index = 0;
		for (byte b : bytes) {
			// The 0xf mask drops the sign bits a negative byte brings in, so 0xA5 yields "A5".
			buf[index++] = HEX_DIGITS[b >> 4 & 0xf];
			buf[index++] = HEX_DIGITS[b >> 0 & 0xf];
		}
		return new String(buf);
	}

	/**
	 * 依据对应关系将16进制字符数组转换为二进制数据
	 * @param s 16进制的字符数组
	 * @return 二进制数据
	 */
	public static byte[] hexToBytes(String s) {
		s = s.toUpperCase();
		// Uppercasing lets lowercase digits parse; the buffer is length/2 bytes, so "0aF" yields
		// one byte 0x0A and the odd trailing character is ignored.
		byte[] buf = new byte[s.length() / 2];
		for (int i = 0, s_index = 0; i < buf.length; s_index++, i++) {
			buf[i] = (byte) (((s.charAt(s_index) <= '9'
					? (s.charAt(s_index) - '0')
					: ((s.charAt(s_index) - 'A') + 10)) << 4)
					| (s.charAt(++s_index) <= '9'
					? (s.charAt(s_index) - '0')
					: (s.charAt(s_index) - 'A') + 10));
		}
		return buf;
	}
}

/*
 * Static helpers for building and reading ISO 8583 messages: converting between bytes and hex
 * text, padding fixed-width fields with zeros or spaces, decoding a bitmap, and two MAC-related
 * routines. computeMac builds on xorBytes and bytesToHex, and tripleDesEncrypt runs both key and
 * data through hexStringToBytes. No method keeps state, so calls need no order.
 */
package com.jalsafen.utils.iso8583.codec;

import java.text.DecimalFormat;
import java.util.BitSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class IsoUtils {

	/**
	 * Maps one hex digit of either case to 0..15 by its position in the digit string.
	 */
	private static byte hexValue(char hexChar) {
		return (byte) "0123456789ABCDEF".indexOf(Character.toUpperCase(hexChar));
	}

	public static String formatTwoDigits(int fieldLen) {
		String fLen = null;
		DecimalFormat df = new DecimalFormat("00");
		// Outside 0..99 the result is null, so callers must check it; 7 gives "07".
		if ((fieldLen >= 0) && (fieldLen <= 99)) {
			fLen = df.format(fieldLen);
		}
		return fLen;
	}

	public static String trimTrailingSpaces(String field) {
		if (null != field) {
			int pos = -1;

			// Each pass strips one trailing space; the loop stops once the last space found is not
			// at the end, so inner spaces stay.
			while (-1 != (pos = field.lastIndexOf(" "))) {
				if (pos + 1 != field.length())
					break;

				field = field.substring(0, pos);
			}
		}
		return field;

	}

	/**
	 * Strings at or beyond len come back unchanged, never truncated; "42" with len 5 gives
	 * "00042".
	 */
	public static String padLeftZeros(String s, int len) {

		if (s.length() < len) {
			StringBuffer sb = new StringBuffer(len);
			for (int i = 0; i < len - s.length(); ++i)
				sb.append('0');
			s = new String(sb.append(s));
		}
		return s;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length);
		String sTmp;

		for (int i = 0; i < bytes.length; i++) {
			sTmp = Integer.toHexString(0xFF & bytes[i]);
			if (sTmp.length() < 2)
				sb.append(0);
			sb.append(sTmp.toUpperCase());
		}

		return sb.toString();
	}

	public static String bytesToHexRange(byte[] bs, int beginIndex, int len) {
		StringBuffer sb = new StringBuffer();
		byte bH = 0;
		byte bL = 0;

		for (int i = beginIndex; i < beginIndex + len; i++) {
			bH = (byte) ((bs[i] >> 4) & 0x0F); // 这里对bytes进行与清零，防止其符号位造成对高八位的任何影响，bytes与0x0F相与等于将bytes字节的高4位清零
			bL = (byte) (bs[i] & 0x0F); // 相同道理，0x0F为00001111在同是补位的情况下0X0F和它相与也就等于讲字节对于的高四位去掉

			// Adding 48 maps 0..9 to '0'..'9' and adding 55 maps 10..15 to 'A'..'F', so 0x3C
			// yields "3C".
			if (bH < 10)
				bH += 48;
			else
				bH += 55; // 10～15 转为 'A'～'F'
			if (bL < 10)
				bL += 48;
			else
				bL += 55;

			sb.append((char) bH);
			sb.append((char) bL);
		}
		return new String(sb);
	}

	/**
	 * Each byte's high then low nibble is appended as a number, and leftPadded drops the first
	 * digit, so 0x01 0x23 with leftPadded gives "123".
	 */
	public static String nibblesToString(byte[] nibbles, boolean leftPadded) {
		StringBuffer sb = new StringBuffer(2 * nibbles.length);

		for (int i = 0; i < nibbles.length; ++i)
			sb.append((byte) ((nibbles[i] & 0xF0) >>> 4)).append(
					(byte) (nibbles[i] & 0x0F));

		return leftPadded ? sb.substring(1) : sb.toString();
	}

	public static BitSet bitmapFromBytes(byte[] bytes, int len) {
		if (null == bytes) {
			return null;
		} else { 
			BitSet bs = new BitSet(129);
			byte mask;
			// Bits are read most-significant first and stored from index 1, so 0x80 in the first
			// byte sets bit 1; capacity 129 covers a 128-bit bitmap.
			for (int i = 0; i < len * 8; i++) {

				mask = (byte) (0x80 >>> (int) (i % 8));
				if ((bytes[i / 8] & mask) != 0) {
					bs.set(i + 1, true);
				}
			}
			return bs;
		}
	}

	public static byte[] tripleDesEncrypt(String key, String data) {
		try {
			byte keyBytes[] = new byte[24];
			// The 24-byte key is the first 16 bytes of the hex key followed by its first 8 again,
			// a K1 K2 K1 layout, so the key needs at least 32 hex digits.
			System.arraycopy(hexStringToBytes(key), 0, keyBytes, 0, 16);
			System.arraycopy(hexStringToBytes(key), 0, keyBytes, 16, 8);
			// With NoPadding the data must decode to a multiple of 8 bytes; any failure, a short
			// key included, is rethrown as RuntimeException.
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			DESedeKeySpec deskey = new DESedeKeySpec(keyBytes);
			SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
			SecretKey securekey = keyfactory.generateSecret(deskey);
			cipher.init(Cipher.ENCRYPT_MODE, securekey);
			
			return cipher.doFinal(hexStringToBytes(data));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("" + ex);
		}

	}

	/**
	 * The result is always 8 bytes while the loop runs over b1's length, so b1 may hold at most 8
	 * bytes and b2 at least as many as b1.
	 */
	public static byte[] xorBytes(byte b1[], byte b2[]) {
		byte b[] = new byte[8];
		for (int i = 0; i < b1.length; i++) {
			b[i] = (byte) (b1[i] ^ b2[i]);
		}
		return b;
	}

	public static byte[] xorBytesLen(byte b1[], byte b2[], int len) {
		byte b[] = new byte[len];
		for (int i = 0; i < b1.length; i++) {
			b[i] = (byte) (b1[i] ^ b2[i]);
		}
		return b;
	}

	/**
	 * Same contract as formatTwoDigits with three digits: 5 gives "005", 1000 gives null.
	 */
	public static String formatThreeDigits(int fieldLen) {
		String fLen = null;
		DecimalFormat df = new DecimalFormat("000");
		if ((fieldLen >= 0) && (fieldLen <= 999)) {
			fLen = df.format(fieldLen);
		}
		return fLen;
	}

	public static String padRightZeros(String s, int len) {
		if (s.length() < len) {
			StringBuffer sb = new StringBuffer(len).append(s);
			for (int i = 0; i < len - s.length(); ++i)
				sb.append('0');
			s = new String(sb);
		}
		return s;
	}

	/**
	 * Zero-pads the message to a multiple of 8 bytes, XORs all 8-byte blocks together and returns
	 * 16 hex digits; 10 bytes pad to 16, giving block1 XOR block2.
	 */
	public static String computeMac(byte[] msg) {
		int msgLen = msg.length;
		int macKeyLen = 8;// 8个字节8*8=64bit
		int fillZero = 0;
		byte[] fillZeros = new byte[macKeyLen];
		if (msgLen % macKeyLen != 0) {
			fillZero = macKeyLen - (msgLen % macKeyLen);
			for (int i = 0; i < fillZero; i++) {
				fillZeros[i] = 0;
			}
		}

		byte[] msgZeros = new byte[msgLen + fillZero];
		System.arraycopy(msg, 0, msgZeros, 0, msgLen);
		if (fillZero > 0) {
			System.arraycopy(fillZeros, 0, msgZeros, msgLen, fillZero);
		}
		int len = msgZeros.length / macKeyLen;
		byte data1[] = new byte[macKeyLen];
		byte data2[] = new byte[macKeyLen];
		if (len > 2) {
			System.arraycopy(msgZeros, 0, data1, 0, macKeyLen);
			System.arraycopy(msgZeros, macKeyLen, data2, 0, macKeyLen);
			byte xorBuf[] = xorBytes(data1, data2);
			for (int i = 2; i < len; i++) {
				System.arraycopy(xorBuf, 0, data1, 0, macKeyLen);
				System.arraycopy(msgZeros, macKeyLen * i, data2, 0, macKeyLen);
				xorBuf = xorBytes(data1, data2);
			}
			return IsoUtils.bytesToHex(xorBuf);
		} else if (len == 2) {
			System.arraycopy(msgZeros, 0, data1, 0, macKeyLen);
			System.arraycopy(msgZeros, macKeyLen, data2, 0, macKeyLen);
			byte xorBuf[] = xorBytes(data1, data2);
			return IsoUtils.bytesToHex(xorBuf);
		} else {
			return "";
		}
	}

	public static String toHexPrefix(byte[] bytes, int len) {
		return bytesToHexRange(bytes, 0, len);
	}

	public static byte[] hexToBytes(String hexString) {
		hexString = hexString.toUpperCase();
		if (hexString.length() % 2 != 0) {
			// Odd-length input is left-padded, so "ABC" becomes {0x0A, 0xBC}.
			hexString = "0" + hexString;
		}
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++) {

			int cv = (int) hexString.charAt(i * 2);
			// After upper-casing, characters from 'A' up count as letters and all others as
			// digits.
			if (cv - 0x41 >= 0) {
				cv = cv - 0x41;
				cv = cv + 10;
			} else {
				cv = cv - 0x30;
			}
			int cv1 = (int) hexString.charAt(i * 2 + 1);
			if (cv1 - 0x41 >= 0) {
				cv1 = cv1 - 0x41;
				cv1 = cv1 + 10;
			} else {
				cv1 = cv1 - 0x30;
			}

			bytes[i] = (byte) (cv * 16 + cv1);

		}
		return bytes;
	}

	public static String padRightZeroFill(String s, int len) {
		if (s.length() < len) {
			StringBuffer sb = new StringBuffer(len).append(s);
			for (int i = 0; i < len - s.length(); ++i)
				sb.append('0');
			s = new String(sb);
		}
		return s;
	}

	/**
	 * An empty string returns true, since no character fails the '0'..'9' test.
	 */
	public static boolean isNumeric(String String) {
		boolean Flag = false;
		for (int i = 0; i < String.length(); i++) {
			char c = String.charAt(i);
			if (c < '0' || c > '9') {
				return Flag;
			}
		}
		Flag = true;
		return Flag;
	}

	public static String padRightSpaces(String s, int len) {
		// Width is measured in bytes of the platform charset, so a multibyte character counts more
		// than once.
		if (s.getBytes().length < len) {
			StringBuffer sb = new StringBuffer(len).append(s);
			for (int i = 0; i < len - s.getBytes().length; ++i)
				sb.append(' ');
			s = new String(sb);
		}
		return s;
	}

	/**
	 * An odd trailing digit is ignored; "ABC" gives only {0xAB}.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		char[] chars = hexString.toCharArray();
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			result[i] = (byte) (hexValue(chars[pos]) << 4 | hexValue(chars[pos + 1]));
		}
		return result;
	}

}

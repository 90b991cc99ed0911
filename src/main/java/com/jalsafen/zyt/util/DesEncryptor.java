/*
 * Encrypts a byte array with single DES in ECB mode without padding, keyed from the password's
 * bytes, and returns null on any failure.
 */
package com.jalsafen.zyt.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEncryptor {
	// 加密
	public static byte[] encrypt(byte[] srcByte, String pwd) {

		// Stays null, and is returned as such, if the key has fewer than 8 bytes or srcByte's
		// length is not a multiple of 8, since NoPadding cannot fill a partial block.
		byte[] cipherByte = null;
		try {
			SecureRandom sr = new SecureRandom();
			// 从原始密钥数据创建DESKeySpec对象
			DESKeySpec dks = new DESKeySpec(pwd.getBytes());
			// 创建一个密钥工厂，然后用它把DESKeySpec转换成一个SecretKey对象
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			// DESKeySpec takes only the first 8 bytes of pwd, encoded in the platform default
			// charset.
			SecretKey key = keyFactory.generateSecret(dks);
			// Cipher对象实际完成加密操作
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			// 用密钥初始化Cipher对象
			cipher.init(Cipher.ENCRYPT_MODE, key, sr);
			// 正式执行加密操作
			cipherByte = cipher.doFinal(srcByte);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return cipherByte;
	}
}

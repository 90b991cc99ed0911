/*
 * Derives a device identifier by joining many android.os.Build fields with the telephony device
 * id. The string is hashed with MD5 into 32 lowercase hex characters. The same device and build
 * give the same value, while an update that changes build fields gives a new one.
 */
package com.jalsafen.zyt.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalsafen.utils.AppLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdentifier {
	/*
	 * 将字符串MD5哈希后转换为16进制的形式
	 */
	public static String toHex(String buffer) {
		byte[] b = md5(buffer);
		StringBuffer sb = new StringBuffer("");
		int i;

		for (int offset = 0; offset < b.length; offset++) {
			// Bytes are signed, so adding 256 maps -1 to 255; values under 16 get a leading zero
			// so each byte always takes two hex digits, e.g. 10 becomes 0a.
			i = b[offset];
			if (i < 0)
				i += 256;
			if (i < 16)
				sb.append("0");
			sb.append(Integer.toHexString(i));
		}
		return sb.toString();
	}

	/*
	 * 将String串进行MD5哈希
	 */
	public static byte[] md5(String str) {
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			// getBytes uses the platform default charset, so the digest depends on it for
			// non-ASCII input.
			md.update(str.getBytes());
			digest = md.digest();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return digest;
	}

	public String deviceFingerprint(Context ctx) {
		String imei_deviceId = "";

		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {
			// A null device id is joined below as the text null.
			imei_deviceId = tm.getDeviceId();
		}

		// TIME and SDK_INT are numbers but join as decimal text because the expression is already
		// a String by then; TYPE appears twice.
		String md5 = toHex(android.os.Build.BOARD
				+ android.os.Build.BRAND
				+ android.os.Build.CPU_ABI
				+ android.os.Build.DEVICE
				+ android.os.Build.DISPLAY
				+ android.os.Build.FINGERPRINT
				+ android.os.Build.HOST
				+ android.os.Build.ID
				+ android.os.Build.MANUFACTURER
				+ android.os.Build.MODEL
				+ android.os.Build.PRODUCT
				+ android.os.Build.TAGS
				+ android.os.Build.TIME
				+ android.os.Build.TYPE
				+ android.os.Build.USER
				+ android.os.Build.TYPE
				+ android.os.Build.BOOTLOADER
				+ android.os.Build.CPU_ABI2
				+ android.os.Build.HARDWARE
				+ android.os.Build.SERIAL
				+ android.os.Build.VERSION.CODENAME
				+ android.os.Build.VERSION.INCREMENTAL
				+ android.os.Build.VERSION.RELEASE
				+ android.os.Build.VERSION.SDK_INT // Integer
				+ imei_deviceId);

		AppLog.logDebug("md5:" + md5);
		return md5;
	}
}

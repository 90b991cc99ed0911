/*
 * Splits a response into business data and its final 16 bytes, then checks those bytes against the
 * hex text Md5Utils.toHexString makes from IsoUtils.computeMac output plus a key. verifyAndStrip
 * returns the raw business bytes and verifies only logged-in messages. verifyAndSplit always
 * verifies and returns the data split on '|'. The key is either the caller's or one drawn from a
 * message field via Md5Utils.extractSegments. A MAC mismatch leaves as ItemIndexException; any
 * other failure becomes PhoneMsgException.
 */
package com.jalsafen.utils.client.api;

import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;

import java.util.regex.Pattern;

public class MacVerifier {
	
	/**
	 * "[0-9]*" also matches an empty string, so "" counts as digits; the pattern is recompiled on
	 * every call.
	 */
	public static boolean isDigits(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches(); 
	}
	
	private static boolean verifyMac(String key, byte[] bb, byte[] mac) throws Exception{
		String macHexStr = IsoUtils.bytesToHex(mac);
		String sourceHexStr = IsoUtils.computeMac(bb);
		AppLog.debug("sourceHexStr:" + sourceHexStr);
		String inputMac =  Md5Utils.toHexString(sourceHexStr + key);
		AppLog.debug("macHexStr:" + inputMac);
		// Ignoring case lets upper- and lower-case hex digests match.
		return inputMac.equalsIgnoreCase(macHexStr);
	}
	
	// Checks the trailing MAC of logged-in messages and returns the business data without it
	public static byte[]  verifyAndStrip(MacType type, TransCode transCode, String key, byte[] res) throws PhoneMsgException {
		try {
			byte[] businessData = stripMac(res);
			byte[] mac = extractMac(res);
			// The first two bytes hold the status; data under two bytes throws, which surfaces as
			// PhoneMsgException.
			String errorCode = new String(businessData,0,2);
			if(MacType.MSG_MAC_TYPE_LOGIN.compareTo(type)==0) { 
				if(!"00".equals(errorCode)) {
					String str = new String(businessData);
					String[] parts = str.split("\\|");
					// On a non-"00" status the caller's key is replaced by one taken from the last
					// '|' field.
					key = Md5Utils.extractSegments(parts[parts.length - 1]);
				}
				if(!verifyMac(key, businessData, mac)) {
					throw new ItemIndexException(1);
				}	
			}
			return businessData;
		} catch (ItemIndexException ie) {
			throw ie;
		} catch (Exception e) {
			throw new PhoneMsgException("phone msg's structure error");
		} 
	}	
	
	public static String[] verifyAndSplit(MacType type,TransCode transCode,
		String key, byte[] res) throws PhoneMsgException {
		try {
			byte[] bb = stripMac(res);
			byte[] mac = extractMac(res);
			AppLog.debug("res bussiness data:" + new String(bb));
			String str = new String(bb);
			String[] parts = str.split("\\|");			
			if (TransCode.UPDATE_APP_1.compareTo(transCode) == 0 || TransCode.UPDATE_APP_2.compareTo(transCode) == 0) {
				// Update replies carry the key in field 3 when the status is "01" or "00",
				// otherwise in field 2.
				key = "01".equals(parts[0]) || "00".equals(parts[0]) ? Md5Utils.extractSegments(parts[3]) : Md5Utils.extractSegments(parts[2]);
				if (!verifyMac(key, bb, mac)) {
					throw new ItemIndexException(1);
				} 
			} else if(MacType.MSG_MAC_TYPE_UNLOGIN.compareTo(type)==0) {
				// The last field is used when it is all digits, else the second-last, e.g.
				// "00|a|123" uses "123".
				key = isDigits(parts[parts.length - 1]) ? Md5Utils.extractSegments(parts[parts.length - 1]) : Md5Utils.extractSegments(parts[parts.length - 2]);
				if (!verifyMac(key, bb, mac)) {
					throw new ItemIndexException(1);
				} 
			} else { //所有登录，并且非升级的情况
				// The caller's key is kept only for status "00".
				key = "00".equals(parts[0]) ? key : Md5Utils.extractSegments(parts[parts.length - 1]);			
				if (!verifyMac(key, bb, mac)) {
					throw new ItemIndexException(1);
				}
			}	
			return parts;
		} catch (ItemIndexException ie) {
			throw ie;
		} catch (Exception e) {
			throw new PhoneMsgException("phone msg's structure error");
		} 
	}
	
	private static byte[] extractMac(byte[] resp) throws Exception{
		byte[] mac = new byte[16];
		// For a 40-byte response, bytes 24–39 are the MAC and 0–23 the business data; under 16
		// bytes the copy throws.
		System.arraycopy(resp, resp.length - 16, mac, 0, 16);
		return mac;
	}
	
	private static byte[] stripMac(byte[] resp) throws Exception{
		Object mac = new byte[resp.length - 16];
		System.arraycopy(resp, 0, mac, 0, ((byte[]) mac).length);
		return (byte[]) mac;
	}
}

/*
 * Packs one request into a byte frame. The frame starts with the TransCode flag byte and its
 * bitmap text. Then come length-prefixed fields 2 to 7, in that order, for each bit the type sets,
 * and finally a 16-byte MAC. Each variable field gets a BCD length prefix from BcdUtils: one byte
 * for most fields and two for business data. The MAC hashes IsoUtils.computeMac over every byte
 * after the flag, joined with macKey, so it is built last. Missing mandatory bits or values raise
 * PhoneMsgException.
 */
package com.jalsafen.utils.client.api;

import android.text.TextUtils;

import com.jalsafen.utils.iso8583.codec.IsoUtils;

/**
 * <code>MessageBuilder</code>安卓手机与服务器通信报文的生成器，MAC使用md5计算
 * 
 */
public class MessageBuilder {

	/**
	 * 生成报文（MAC使用md5计算）
	 * 
	 * @param type
	 *            报文类型 登陆or未登陆 {@link TransCode}
	 * @param field2OperatorCode
	 *            备选项，操作员号
	 * @param field3LoginKey
	 *            备选项，会话秘钥
	 * @param field4BusinessData
	 *            必须项，业务数据
	 * @param field5PhoneMAC
	 *            必须项，手机Mac
	 * @param field6Reserved
	 *            手机保留区
	 * @param field8MsgMAC
	 *            未使用
	 * @param macType
	 *            MAC类型，未登陆时在业务数据后追加流水号
	 * @param macKey
	 *            必须项，MAC密钥
	 * @param serialNumber
	 *            未登陆时追加到业务数据后的流水号
	 * @return bytes of Message
	 * @throws PhoneMsgException
	 */
	public static byte[] buildMessage(TransCode type, String field2OperatorCode,
			String field3LoginKey, byte[] field4BusinessData,
			String field5PhoneMAC, String field6Reserved,
			String field8MsgMAC, MacType macType, String macKey,
			String serialNumber) throws PhoneMsgException {

		// Working buffer. The frame is copied out at its exact length at the end, and a frame over
		// 20480 bytes makes System.arraycopy throw.
		byte[] data = new byte[20480];

		int offset = 0;

		data[offset] = type.getFlag();
		offset++;

		// Bits 1, 5 and 8 must be set by every type; when one is missing the method throws rather
		// than skipping that part.
		if (!type.isFlagSet(1)) {
			throw new PhoneMsgException("PhoneBitmap can not be null");
		}
		String phoneBitmap = type.codeOf(type);
		System.arraycopy(phoneBitmap.getBytes(), 0, data, offset, phoneBitmap
				.getBytes().length);
		offset += phoneBitmap.getBytes().length;

		if (type.isFlagSet(2)) {
			if (TextUtils.isEmpty(field2OperatorCode)) {
				throw new PhoneMsgException(
						"field2OperatorCode can not be null");
			}
			byte[] field2OperatorCodeBytes = field2OperatorCode.getBytes();
			// One BCD byte holds two digits, so a value longer than 99 bytes makes toBcdBytes
			// throw ArithmeticException, not PhoneMsgException. For example, a 4-byte code gets
			// the prefix 0x04.
			byte[] len = BcdUtils.toBcdBytes(field2OperatorCodeBytes.length, 1);
			System.arraycopy(len, 0, data, offset, len.length);
			offset += len.length;
			System.arraycopy(field2OperatorCodeBytes, 0, data, offset,
					field2OperatorCodeBytes.length);
			offset += field2OperatorCodeBytes.length;
		}

		if (type.isFlagSet(3)) {
			// login key
			if (TextUtils.isEmpty(field3LoginKey)) {
				throw new PhoneMsgException("field3LoginKey can not be null");
			}
			byte[] field3LoginKeyBytes = field3LoginKey.getBytes();
			byte[] len = BcdUtils.toBcdBytes(field3LoginKeyBytes.length, 1);
			System.arraycopy(len, 0, data, offset, len.length);
			offset += len.length;
			System.arraycopy(field3LoginKeyBytes, 0, data, offset,
					field3LoginKeyBytes.length);
			offset += field3LoginKeyBytes.length;
		}

		if (type.isFlagSet(4)) {
			// businessData
			if (field4BusinessData == null) {
				throw new PhoneMsgException(
						"field4BusinessData can not be null");
			}
			// Before login, |serialNumber is appended to the business data and the length prefix
			// counts the joined bytes. A null serialNumber is appended as the text null.
			if (MacType.MSG_MAC_TYPE_UNLOGIN.compareTo(macType) == 0) {
				byte[] field4BusinessDataBytes = ("|" + serialNumber)
						.getBytes();
				byte[] businessData = new byte[field4BusinessData.length
						+ field4BusinessDataBytes.length];
				System.arraycopy(field4BusinessData, 0, businessData, 0,
						field4BusinessData.length);
				System.arraycopy(field4BusinessDataBytes, 0, businessData,
						field4BusinessData.length,
						field4BusinessDataBytes.length);
				field4BusinessData = businessData;
			}
			// Two BCD bytes allow up to 9999 bytes of business data; 1234 bytes gives the prefix
			// 0x12 0x34.
			byte[] len = BcdUtils.toBcdBytes(field4BusinessData.length, 2);
			System.arraycopy(len, 0, data, offset, len.length);
			offset += len.length;
			System.arraycopy(field4BusinessData, 0, data, offset,
					field4BusinessData.length);
			offset += field4BusinessData.length;
		}

		// Field 5 is required twice over: the type must flag it and the value must be non-empty.
		if (!type.isFlagSet(5)) {
			throw new PhoneMsgException("field5PhoneMAC can not be null");
		}
		// phoneMAC
		if (TextUtils.isEmpty(field5PhoneMAC)) {
			throw new PhoneMsgException("field5PhoneMAC can not be null");
		}
		byte[] field5PhoneMACBytes = field5PhoneMAC.getBytes();
		byte[] len = BcdUtils.toBcdBytes(field5PhoneMACBytes.length, 1);
		System.arraycopy(len, 0, data, offset, len.length);
		offset += len.length;
		System.arraycopy(field5PhoneMACBytes, 0, data, offset,
				field5PhoneMACBytes.length);
		offset += field5PhoneMACBytes.length;

		if (type.isFlagSet(6)) {
			// reserved
			if (TextUtils.isEmpty(field6Reserved)) {
				throw new PhoneMsgException("field6Reserved can not be null");
			}
			byte[] field6ReservedBytes = field6Reserved.getBytes();
			len = BcdUtils.toBcdBytes(field6ReservedBytes.length, 1);
			System.arraycopy(len, 0, data, offset, len.length);
			offset += len.length;
			System.arraycopy(field6ReservedBytes, 0, data, offset,
					field6ReservedBytes.length);
			offset += field6ReservedBytes.length;
		}

		if (type.isFlagSet(7)) {
			if (TextUtils.isEmpty(field6Reserved)) {
				throw new PhoneMsgException("field6Reserved can not be null");
			}
			byte[] field6ReservedBytes = field6Reserved.getBytes();
			len = BcdUtils.toBcdBytes(field6ReservedBytes.length, 1);
			System.arraycopy(len, 0, data, offset, len.length);
			offset += len.length;
			System.arraycopy(field6ReservedBytes, 0, data, offset,
					field6ReservedBytes.length);
			offset += field6ReservedBytes.length;
		}

		if (!type.isFlagSet(8)) {
			throw new PhoneMsgException("FIELD8_MSG_MAC can not be null");
		}

		// 跳过首字节标志位
		byte[] temp = new byte[offset - 1];
		// The MAC input is every byte after the flag byte, so any change to the content or order
		// of the fields above changes the MAC.
		System.arraycopy(data, 1, temp, 0, offset - 1);

		if(macKey == null){
			throw new PhoneMsgException("need mac key when it is login mode");
		}else{
			// computeMac's result is joined with macKey as text and hashed, giving the 16 bytes
			// appended as field 8.
			temp = Md5Utils
					.md5Bytes(IsoUtils.computeMac(temp) + macKey);
		}
		
		System.arraycopy(temp, 0, data, offset, temp.length);
		offset += temp.length;

		// Only the used part of the buffer is returned: flag, bitmap, fields and the 16 MAC bytes.
		byte[] result = new byte[offset];

		System.arraycopy(data, 0, result, 0, result.length);

		return result;
	}
}

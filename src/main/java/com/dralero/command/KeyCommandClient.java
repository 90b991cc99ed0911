/*
 * Builds fixed-layout byte payloads for a card terminal's key loading, PIN entry, MAC, display and
 * status commands, and sends each one through a single CommandTransmitter. Each sending method
 * follows the same path: it validates its arguments, packs them at fixed offsets, calls
 * sendCommand with a command code and timeout level, treats any non-zero status as failure, and
 * reads its result from the static CommandTransmitter.response. Status queries go through a
 * ReportController wrapped around the same transmitter. Because the response is a static field, a
 * result must be read before any further command is sent.
 */
package com.dralero.command;

import com.dralero.exception.PosException;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log2;
import com.dralero.mpos.util.StringCodec;
import java.util.Arrays;

public class KeyCommandClient {

	/**
	 * Every command from this client goes through this one transmitter, but the reply is stored in
	 * the static CommandTransmitter.response, so it is shared by all client instances.
	 */
	private CommandTransmitter transmitter = new CommandTransmitter();

	/**
	 * Turns a failed exchange into an exception. When a reply was received, it is logged as hex
	 * and its third byte becomes the device error code. With no reply, or an empty one, error 21
	 * with a communication error message is used. Callers pass CommandTransmitter.response, so the
	 * check and the byte read refer to the same array.
	 */
	private PosException buildException(byte[] resp) {
		PosException posException;
		if (CommandTransmitter.response != null
				&& CommandTransmitter.response.length > 0) {
			Log2.b("MPOSException",
					HexUtil.a(CommandTransmitter.response));
			posException = new PosException(2, resp[2]);
		} else {
			posException = new PosException((byte) 21,
					"通讯异常");
		}
		return posException;
	}

	/**
	 * 查询状态
	 * 
	 * @param timeSeconds
	 *            超时时间
	 * @return 返回的状态字节，未收到结果时为-1
	 */
	public int queryStatus(int timeSeconds) {
		// A new ReportController is made for each query, while the underlying transmitter stays
		// shared. If no report arrives the method returns -1; otherwise the third reply byte is
		// returned masked to 0 to 255, so it is never negative.
		ReportController reportController = new ReportController(transmitter);
		if (reportController.sendReport(CommandCodes.CODE_3_2, timeSeconds)) {
			return CommandTransmitter.response[2] & 0xFF;
		} else {
			return -1;
		}
	}

	/**
	 * 获取软件版本信息
	 */
	public VersionInfo fetchResult() throws Exception {
		// Sends no payload. On success the whole reply array is handed to VersionInfo to parse.
		int status = transmitter.sendCommand(CommandCodes.CODE_1_1, null, 0,
				CommandTransmitter.TimeoutLevel.MIDDLE);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return new VersionInfo(CommandTransmitter.response);
	}

	public boolean activateBusiness(byte type, byte[] verifyCode, int newKey,
			int secNewKey, byte[] merchantNo, byte[] transType, int smsType,
			byte[] sms, int smsStartFlag, int smsMidFlag, int smsEndFlag)
			throws Exception {
		// transType must be exactly 6 bytes because it fills offsets 21 to 26.
		if (transType.length != 6) {
			throw new PosException((byte) 4,
					"非法数据：金额长度必须为6");
		}
		// Payload layout: byte 0 type, 1 to 8 activation code, 9 and 10 key numbers, 11 to 20
		// merchant number, 21 to 26 transType, 27 smsType, 28 SMS length, then the SMS bytes, then
		// three flag bytes. With smsType 1 and a 5-byte SMS, the array is 37 bytes, the SMS sits
		// at 29 to 33 and the flags at 34 to 36.
		byte[] data = null;

		if (smsType == 0) {
			data = new byte[32];
			data[28] = (byte) 0;
		}

		if (smsType == 1) {
			data = new byte[32 + sms.length];
			data[28] = (byte) sms.length;
			System.arraycopy(sms, 0, data, 29, sms.length);
		}

		data[0] = type;

		// A null activation code is sent as eight 0xFF bytes; any other length than 8 is rejected.
		if (verifyCode == null) {
			verifyCode = new byte[8];
			Arrays.fill(verifyCode, (byte) 0xFF);
		} else if (verifyCode.length != 8) {
			throw new PosException((byte) 4,
					"非法数据：业务激活码长度必须为8");
		}
		System.arraycopy(verifyCode, 0, data, 1, verifyCode.length);

		data[9] = (byte) newKey;
		data[10] = (byte) secNewKey;

		// The merchant number is right-padded with spaces (0x20) up to 10 bytes. A 7-byte number
		// gets 3 spaces at offsets 18 to 20, and a null number becomes 10 spaces.
		if (merchantNo != null) {
			System.arraycopy(merchantNo, 0, data, 11, merchantNo.length);
			int padLen = 10 - merchantNo.length;
			if (padLen > 0) {
				byte[] pad = new byte[padLen];
				Arrays.fill(pad, (byte) 0x20);
				System.arraycopy(pad, 0, data, 11 + merchantNo.length, pad.length);
			}
		} else {
			byte[] pad = new byte[10];
			Arrays.fill(pad, (byte) 0x20);
			System.arraycopy(pad, 0, data, 11, pad.length);
		}

		System.arraycopy(transType, 0, data, 21, transType.length);
		data[27] = (byte) smsType;

		// The flags are placed relative to the array end, so they follow the SMS bytes whatever
		// its length.
		data[data.length - 3] = (byte) smsStartFlag;
		data[data.length - 2] = (byte) smsMidFlag;
		data[data.length - 1] = (byte) smsEndFlag;

		int status = transmitter.sendCommand(CommandCodes.CODE_2_6, data, 0,
				CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return true;
	}

	public boolean loadMasterKey(byte type, int masterKeyNo, int masterKeyUsage,
			byte[] mKey, byte[] checkValue) throws Exception {
		if ((type & 0xFF) != 1 && (type & 0xFF) == 3 && (type & 0xFF) == 7) {
			throw new PosException((byte) 4,
					"非法数据：主密钥类型只能为1,3,7");
		}
		if (mKey == null) {
			throw new PosException((byte) 4,
					"非法数据：主密钥不能为空");
		}
		// Payload layout: type, key index, usage, key length, the key bytes, then a 4-byte check
		// value. A 16-byte key gives a 24-byte array with the check value at offsets 20 to 23. The
		// length byte keeps only the low 8 bits of mKey.length.
		int lenMKey = mKey.length;
		byte[] data = new byte[8 + lenMKey];
		data[0] = type;
		if ((masterKeyNo < 0) || (masterKeyNo > 100)) {
			throw new PosException((byte) 4,
					"非法数据：主密钥索引只能在0到100");
		}
		data[1] = (byte) masterKeyNo;
		data[2] = (byte) masterKeyUsage;

		data[3] = (byte) lenMKey;
		System.arraycopy(mKey, 0, data, 4, lenMKey);

		if (checkValue != null) {
			if (checkValue.length != 4) {
				throw new PosException((byte) 4,
						"非法数据：主密钥数据校验值长度只能为4");
			}
		} else
			checkValue = new byte[4];

		System.arraycopy(checkValue, 0, data, 4 + lenMKey, 4);

		int status = transmitter.sendCommand(CommandCodes.CODE_2_5, data, lenMKey,
				CommandTransmitter.TimeoutLevel.MIDDLE);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return true;
	}

	public boolean loadKeySet(byte keyIdx, int masterKeyNo, int tdkskeyNo,
			int tdkLen, byte[] tdk, byte[] checkValue1, int mdkskeyNo,
			int makLen, byte[] mak, byte[] checkValue2, int pdkskeyNo,
			int pikLen, byte[] pik, byte[] checkValue3) throws Exception {
		// 68 bytes in three blocks: 0 to 23 hold the index, TDK index, length, 16-byte TDK and
		// check value; 24 to 45 hold the MDK index, length, 16-byte MAK and check value; 46 to 67
		// hold the PIK index, length, 16-byte PIK and check value.
		byte[] data = new byte[17 + 27 + 24];

		data[0] = keyIdx;
		// Every key index in this method is limited to 0 to 99, even though the messages say 100.
		if ((masterKeyNo < 0) || (masterKeyNo > 99)) {
			throw new PosException((byte) 4,
					"非法数据：主密钥索引只能在0到100");
		}
		data[1] = (byte) masterKeyNo;
		if ((tdkskeyNo < 0) || (tdkskeyNo > 99)) {
			throw new PosException((byte) 4,
					"非法数据：tdk索引只能在0到100");
		}
		data[2] = (byte) tdkskeyNo;

		if ((tdkLen != 0) && (tdkLen != 16)) {
			throw new PosException((byte) 4,
					"非法数据：tdk长度只能为0和16");
		}
		data[3] = (byte) tdkLen;

		if (tdk != null) {
			if ((tdk.length != 0) && (tdk.length != 16)) {
				throw new PosException((byte) 4,
						"非法数据：tdk长度只能为0和16");
			}
		} else
			tdk = new byte[16];

		System.arraycopy(tdk, 0, data, 4, tdkLen);

		if (checkValue1 != null) {
			if (checkValue1.length != 4) {
				throw new PosException((byte) 4,
						"非法数据：tdk校验值长度只能为4");
			}
		} else
			checkValue1 = new byte[4];

		System.arraycopy(checkValue1, 0, data, 4 + tdk.length, checkValue1.length);

		// The offset comes from the actual array lengths, so a null checkValue1 (four zero bytes)
		// keeps the mdk index at 24.
		int index = 4 + tdk.length + checkValue1.length;

		if ((mdkskeyNo < 0) || (mdkskeyNo > 99)) {
			throw new PosException((byte) 4,
					"非法数据：mdk索引只能在0到100");
		}
		data[index] = (byte) mdkskeyNo;
		index++;
		if ((makLen != 0) && (makLen != 16)) {
			throw new PosException((byte) 4,
					"非法数据：mak长度只能是0或16");
		}
		data[index] = (byte) makLen;
		index++;

		if (mak != null) {
			if ((mak.length != 0) && (mak.length != 16)) {
				throw new PosException((byte) 4,
						"非法数据：mak长度只能是0或16");
			}
		} else
			mak = new byte[16];

		System.arraycopy(mak, 0, data, index, mak.length);
		index += mak.length;

		if (checkValue2 != null) {
			if (checkValue2.length != 4) {
				throw new PosException((byte) 4,
						"非法数据：mdk校验值长度只能为4");
			}
		} else
			checkValue2 = new byte[4];

		System.arraycopy(checkValue2, 0, data, index, checkValue2.length);
		index += checkValue2.length;

		if ((pdkskeyNo < 0) || (pdkskeyNo > 99)) {
			throw new PosException((byte) 4,
					"非法数据：pik索引只能在0到100");
		}
		data[index] = (byte) pdkskeyNo;
		index++;

		if ((pikLen != 0) && (pikLen != 16)) {
			throw new PosException((byte) 4,
					"非法数据：pik长度只能是0或16");
		}
		data[index] = (byte) pikLen;
		index++;

		if (pik != null) {
			if ((pik.length != 0) && (pik.length != 16)) {
				throw new PosException((byte) 4,
						"非法数据：pik长度只能是0或16");
			}
		} else
			pik = new byte[16];

		System.arraycopy(pik, 0, data, index, pik.length);
		index += pik.length;

		if (checkValue3 != null) {
			if (checkValue3.length != 4) {
				throw new PosException((byte) 4,
						"非法数据：pik校验值长度只能为4");
			}
		} else
			checkValue3 = new byte[4];

		System.arraycopy(checkValue3, 0, data, index, checkValue3.length);

		int status = transmitter.sendCommand(CommandCodes.CODE_2_2, data, 12,
				CommandTransmitter.TimeoutLevel.MIDDLE);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return true;
	}

	public boolean sendTlv(byte[] batchData) throws Exception {
		// The TLV bytes are sent exactly as given; only null is rejected.
		if (batchData == null) {
			throw new PosException((byte) 4,
					"非法数据：tlv数据不能为空");
		}
		int status = transmitter.sendCommand(CommandCodes.CODE_5_3, batchData,
				0, CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return true;
	}

	/**
	 * Prefixes the content with one type byte: type 3 with content {A, B} sends {3, A, B}, and
	 * null content sends just {3}.
	 */
	public boolean sendFunction(int type, byte[] cmdContent) throws Exception {
		byte[] cmdData = null;
		if (cmdContent != null) {
			cmdData = new byte[1 + cmdContent.length];
			System.arraycopy(cmdContent, 0, cmdData, 1, cmdContent.length);
		} else {
			cmdData = new byte[1];
		}
		cmdData[0] = (byte) type;
		int status = transmitter.sendCommand(CommandCodes.CODE_5_1, cmdData, 0,
				CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return true;
	}

	public boolean showFourLines(int line2Mode, byte[] line2Data, int line3Mode,
			byte[] line3Data, int line4Mode, byte[] line4Data, int waitTime)
			throws Exception {
		// The three line modes are each limited to 0 to 22; the data lengths themselves are not
		// checked.
		if ((line2Mode > 22) || (line2Mode < 0)) {
			throw new PosException((byte) 4,
					"非法数据：第二行显示数据长度非法");
		}
		if ((line3Mode > 22) || (line3Mode < 0)) {
			throw new PosException((byte) 4,
					"非法数据：第三行显示数据长度非法");
		}
		if ((line4Mode > 22) || (line4Mode < 0)) {
			throw new PosException((byte) 4,
					"非法数据：第四行显示数据长度非法");
		}
		int len2 = 0;
		if (line2Data != null) {
			len2 = line2Data.length;
		}
		int len3 = 0;
		if (line3Data != null) {
			len3 = line3Data.length;
		}
		int len4 = 0;
		if (line4Data != null) {
			len4 = line4Data.length;
		}
		byte[] data = new byte[2 + len2 + 2 + len3 + 2 + len4 + 1];
		data[0] = (byte) line2Mode;

		data[1] = ((byte) len2);
		if (len2 > 0) {
			System.arraycopy(line2Data, 0, data, 2, len2);
		}

		data[(2 + len2)] = ((byte) line3Mode);
		data[(2 + len2 + 1)] = ((byte) len3);
		if (len3 > 0) {
			System.arraycopy(line3Data, 0, data, 2 + len2 + 1 + 1, len3);
		}

		data[(2 + len2 + 1 + 1 + len3)] = ((byte) line4Mode);
		data[(2 + len2 + 1 + 1 + len3 + 1)] = ((byte) len4);
		if (len4 > 0) {
			System.arraycopy(line4Data, 0, data, 2 + len2 + 1 + 1 + len3 + 1 + 1,
					len4);
		}

		data[(2 + len2 + 1 + 1 + len3 + 1 + 1 + len4)] = ((byte) waitTime);

		int status = transmitter.sendCommand(CommandCodes.CODE_7_1, data, 0,
				CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return true;
	}

	/**
	 * 
	 * @param maxInputNum
	 *            用户最大输入个数
	 * @param minInputNum
	 *            用户最小输入个数
	 * @param amountStr
	 *            交易类型
	 * @param dateStr
	 *            交易金额
	 */
	public boolean inputPin(byte[] instructions, int maxInputNum,
			int minInputNum, int key, int defaultInputNum, byte[] accountInfo,
			byte[] amountStr, byte[] dateStr, byte nonSafeKeyInput,
			byte[] maskContent) throws Exception {
		// The bounds must satisfy 4 <= min <= max <= 12; for example min 4 and max 6 pass, while
		// min 3 fails.
		if ((maxInputNum > 12) || (minInputNum < 4) || (maxInputNum < minInputNum)) {
			throw new PosException((byte) 4,
					"非法数据：pin允许输入个数的参数有误");
		}

		if (amountStr.length != 10) {
			throw new PosException((byte) 4,
					"非法数据：交易类型长度必须为10");
		}

		if (dateStr.length != 6) {
			throw new PosException((byte) 4,
					"非法数据：金额长度必须为6");
		}
		// The 38-byte layout is: 0 to 7 instructions, 8 key, 9 to 11 min, max and default counts,
		// 12 to 19 account info, 20 to 29 amountStr, 30 to 35 dateStr, 36 the non-safe input flag,
		// and 37 the mask length. Mask bytes follow from offset 38. Offset 37 stays zero when
		// there is no mask.
		byte[] data = null;
		if (maskContent == null) {
			data = new byte[32 + 1 + 2 + 3];
		} else {
			data = new byte[32 + 1 + 2 + 3 + maskContent.length];

			data[(32 + 1 + 2 + 3 - 1)] = (byte) maskContent.length;
		}
		System.arraycopy(instructions, 0, data, 0, 8);

		data[8] = ((byte) key);
		data[9] = ((byte) minInputNum);
		data[10] = ((byte) maxInputNum);
		data[11] = ((byte) defaultInputNum);

		System.arraycopy(accountInfo, 0, data, 12, 8);

		System.arraycopy(amountStr, 0, data, 20, 10);

		System.arraycopy(dateStr, 0, data, 30, 6);
		data[36] = ((byte) nonSafeKeyInput);
		if (maskContent != null) {
			System.arraycopy(maskContent, 0, data, 32 + 1 + 2 + 3, maskContent.length);
		}
		int status = transmitter.sendCommand(CommandCodes.CODE_4_6, data, 0,
				CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return true;
	}

	public boolean setPinKey(byte[] key, byte[] checkValue, byte[] version)
			throws Exception {
		// Only the first two bytes of key and checkValue are used; the version bytes follow from
		// offset 4.
		byte[] data = new byte[4 + version.length];
		System.arraycopy(key, 0, data, 0, 2);
		System.arraycopy(checkValue, 0, data, 2, 2);
		System.arraycopy(version, 0, data, 4, version.length);
		int status = transmitter.sendCommand(CommandCodes.CODE_1_4, data, 30,
				CommandTransmitter.TimeoutLevel.MIDDLE);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return true;
	}

	public byte[] getMacResult(byte method, byte[] mac, byte[] cdata)
			throws Exception {
		if (mac.length != 4) {
			throw new PosException((byte) 4, "非法参数");
		}
		// Payload: method byte, the 4-byte MAC, a 2-byte length field, then cdata. With null
		// cdata, the length field stays two zero bytes.
		byte[] len = new byte[2];
		byte[] data;
		if (cdata != null) {
			// The length is written in decimal after four zeros, so 25 becomes "000025"; the last
			// two bytes of what StringCodec.a returns fill the length field.
			byte[] hexLen = StringCodec.a("0000" + cdata.length);
			len[0] = hexLen[(hexLen.length - 2)];
			len[1] = hexLen[(hexLen.length - 1)];
			data = new byte[1 + mac.length + len.length + cdata.length];
		} else {
			data = new byte[1 + mac.length + len.length];
		}
		data[0] = method;
		System.arraycopy(mac, 0, data, 1, mac.length);
		System.arraycopy(len, 0, data, 1 + mac.length, len.length);
		if (cdata != null) {
			System.arraycopy(cdata, 0, data, 1 + mac.length + len.length,
					cdata.length);
		}
		int status = transmitter.sendCommand(CommandCodes.CODE_1_12, data, 20,
				CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return CommandTransmitter.response;
	}

	public byte[] computeMac(int computeMacType, int key, byte[] macData)
			throws Exception {
		if (macData == null) {
			throw new PosException((byte) 4,
					"非法数据：用于计算mac的数据不能为空");
		}
		byte[] data = new byte[4 + macData.length];
		data[0] = ((byte) computeMacType);
		data[1] = ((byte) key);

		// The data length is stored big-endian in bytes 2 and 3: 300 (0x012C) gives 0x01 then
		// 0x2C. Only the low 16 bits are kept.
		data[3] = ((byte) (macData.length & 0xFF));
		data[2] = ((byte) (macData.length >> 8 & 0xFF));

		System.arraycopy(macData, 0, data, 4, macData.length);

		int status = transmitter.sendCommand(CommandCodes.CODE_2_3, data, 0,
				CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return CommandTransmitter.response;
	}

	public byte[] getKeyCheck(byte[] type, byte[] version) throws Exception {
		// Takes exactly the first two bytes of type and of version.
		byte[] data = new byte[4];
		System.arraycopy(type, 0, data, 0, 2);
		System.arraycopy(version, 0, data, 2, 2);
		int status = transmitter.sendCommand(CommandCodes.CODE_1_5, data, 30,
				CommandTransmitter.TimeoutLevel.MIDDLE);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		Log2.b(HexUtil.a(CommandTransmitter.response));
		return CommandTransmitter.response;
	}

	/**
	 * Same pattern as queryStatus, but with report code CODE_4_2: -1 if no report, otherwise the
	 * unsigned third reply byte.
	 */
	public int queryInfo(int time) {
		ReportController reportController = new ReportController(transmitter);
		if (reportController.sendReport(CommandCodes.CODE_4_2, time)) {
			return CommandTransmitter.response[2] & 0xFF;
		} else {
			return -1;
		}
	}

	public boolean resetDevice() throws Exception {
		// The transmitter's timer step runs before the reset command is sent, and the reset uses
		// the ONE timeout level instead of SHORT or MIDDLE.
		CommandTransmitter.stopTimerIfDone();

		int status = transmitter.sendCommand(CommandCodes.CODE_1_7, null, 0,
				CommandTransmitter.TimeoutLevel.ONE);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return true;
	}

	/**
	 * Packs the type byte and content the same way as sendFunction, but under command code
	 * CODE_5_2.
	 */
	public boolean sendExtended(int type, byte[] cmdContent) throws Exception {
		byte[] cmdData = null;
		if (cmdContent != null) {
			cmdData = new byte[1 + cmdContent.length];
			System.arraycopy(cmdContent, 0, cmdData, 1, cmdContent.length);
		} else {
			cmdData = new byte[1];
		}
		cmdData[0] = (byte) type;
		int status = transmitter.sendCommand(CommandCodes.CODE_5_2, cmdData, 0,
				CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return true;
	}

	/**
	 * cmdData is sent without any checks or prefix.
	 */
	public boolean sendRaw(byte[] cmdData) throws Exception {
		int status = transmitter.sendCommand(CommandCodes.CODE_5_6, cmdData, 0,
				CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return true;
	}

	/**
	 * Returns false when no report arrives, true for status 0, and false after logging for status
	 * 0x33. Any other status byte is thrown as a PosException built from the reply.
	 */
	public boolean checkResult(int timeSeconds) throws Exception {
		ReportController reportController = new ReportController(transmitter);
		boolean posmRequested = reportController.sendReport(CommandCodes.CODE_5_4,
				timeSeconds);
		if (posmRequested) {
			byte statusCode = CommandTransmitter.response[2];
			Log2.b("", statusCode + "");
			switch (statusCode) {
			case 0:
				return true;
			case 0x33:
				Log2.b("", "AE");
				return false;
			default:
				throw buildException(CommandTransmitter.response);
			}
		}
		return false;
	}

	public byte[] readData() throws Exception {
		int status = transmitter.sendCommand(CommandCodes.CODE_5_5, null, 0,
				CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		// Callers receive the shared response array itself, so it should be copied before the next
		// command is sent if it must be kept.
		return CommandTransmitter.response;
	}

	/**
	 * Unlike checkResult, every non-zero status here raises an exception; false means only that no
	 * report arrived.
	 */
	public boolean verifyStatus(int timeSeconds) throws Exception {
		ReportController reportController = new ReportController(transmitter);
		boolean posmRequested = reportController.sendReport(CommandCodes.CODE_5_7,
				timeSeconds);
		if (posmRequested) {
			byte statusCode = CommandTransmitter.response[2];
			if (statusCode != 0) {
				throw buildException(CommandTransmitter.response);
			}
			return true;
		}
		return false;
	}

	public byte[] readInfo() throws Exception {
		int status = transmitter.sendCommand(CommandCodes.CODE_5_8, null, 0,
				CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return CommandTransmitter.response;
	}

	public boolean selectIndex(int index) throws Exception {
		// Only the low 8 bits of index are sent, as a single-byte payload.
		byte[] data = { (byte) index };
		int status = transmitter.sendCommand(CommandCodes.CODE_5_9, data, 0,
				CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return true;
	}

	/**
	 * This and readVersion send no payload and return the raw shared reply on success.
	 */
	public byte[] readSerial() throws Exception {
		int status = transmitter.sendCommand(CommandCodes.CODE_3_3, null, 0,
				CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return CommandTransmitter.response;
	}

	public byte[] readVersion() throws Exception {
		int status = transmitter.sendCommand(CommandCodes.CODE_4_3, null, 0,
				CommandTransmitter.TimeoutLevel.SHORT);
		if (status != 0) {
			throw buildException(CommandTransmitter.response);
		}
		return CommandTransmitter.response;
	}
}

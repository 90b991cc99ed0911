/*
 * Lists request types, each with a flag byte and, through a static map, a four-digit code string.
 * UPDATE_APP_1 and UPDATE_APP_2 share code "0008" but differ in flag, and MacVerifier treats both
 * as update replies.
 */
package com.jalsafen.utils.client.api;

import java.util.HashMap;
import java.util.Map;

public enum TransCode {
	
	TRANS((byte) 0xf9),
	UPDATE_PARAMS((byte) 0xf9),
	ORDER_LIST((byte) 0xf9),
	GET_SIGN((byte) 0xf9),
	ORDER_SETTLE_LIST((byte) 0xf9),
	UPDATE_APP_1((byte) 0xf9),
	UPDATE_APP_2((byte) 0x99),
	ORDER_MORE_LIST((byte) 0xf9),
	SIGN_PIC((byte) 0xfd),
	CHECK_LOGIN_PWD((byte) 0xf9),
	CREDIT_CARD_PAY_BACK((byte) 0xf9),
	BIND_CC((byte) 0xf9),
	REPAY_HISTORY((byte) 0xf9),
	DELETE_CC((byte) 0xf9),
	MOBILE_RECHARGE((byte) 0xf9),		//话费充值
	BALANCE_SEARCH((byte) 0xf9),
	GET_CARDINFO((byte) 0xf9),
	GET_RECHARGEAMOUNT((byte) 0xf9),
	GET_MR_HISTORY((byte) 0xf9),
	CUSTOMER_STISTIC((byte)0xf9),
	LEFU_TONG_LOGIN((byte)0x99),       //乐福通登录
	LEFU_TONG_LOGOUT((byte)0xf9),      //退出乐福通登录
	
	NFC_TRANS((byte)0xfd),
	NFC_SIGN((byte)0xf9);
	private final byte flag;
	/**
	 * Filled in the static block, which runs after all constants exist; CUSTOMER_STISTIC and
	 * ORDER_MORE_LIST... only the listed constants get entries.
	 */
	static final private Map<TransCode, String> codes = new HashMap<TransCode, String>();

	TransCode(byte userId) {
		this.flag = userId;
	}

	public byte getFlag() {
		return flag;
	}

	static {
		codes.put(TRANS, "0003");
		codes.put(UPDATE_PARAMS,"0004");
		codes.put(ORDER_LIST,"0005");
		codes.put(ORDER_SETTLE_LIST,"0006");
		codes.put(UPDATE_APP_1,"0008");
		codes.put(UPDATE_APP_2,"0008");
		codes.put(ORDER_MORE_LIST,"0009");
		codes.put(SIGN_PIC,"0010");
		codes.put(CHECK_LOGIN_PWD,"0012");
		codes.put(CREDIT_CARD_PAY_BACK, "0021");
		codes.put(GET_SIGN, "0022");
		codes.put(BIND_CC, "0023");
		codes.put(REPAY_HISTORY, "0024");
		codes.put(DELETE_CC, "0025");
		codes.put(NFC_TRANS, "0050");
		codes.put(NFC_SIGN, "0051");
		codes.put(BALANCE_SEARCH, "0027");
		codes.put(GET_CARDINFO, "0028");
		//话费充值
		codes.put(GET_RECHARGEAMOUNT, "0031");
		codes.put(MOBILE_RECHARGE, "0032");
		codes.put(GET_MR_HISTORY, "0033");
		codes.put(LEFU_TONG_LOGIN, "0039");
		codes.put(LEFU_TONG_LOGOUT, "0040");
	}

	/**
	 * Looks up the argument rather than this constant, returning null for unmapped ones such as
	 * CUSTOMER_STISTIC.
	 */
	public String codeOf(TransCode t) {
		return codes.get(t);
	}
	
	/**
	 * Tests bit i of the flag as BcdUtils.toBitSet lays it out, so constants sharing a flag always
	 * answer alike.
	 */
	public boolean isFlagSet(int i) {
		return BcdUtils.toBitSet(flag).get(i);
	}
	
}

/*
 * Transaction result holding raw msg8583 bytes. toString prints only those bytes, element by
 * element.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.base.BaseResponse;

import java.util.Arrays;

/**
 * 交易响应实体
 * 
 */

public class ResponseTransBean extends BaseResponse {

	public byte[] msg8583;

	@Override
	public String toString() {
		return "ResponseTransBean [msg8583=" + Arrays.toString(msg8583) + "]";
	}

}

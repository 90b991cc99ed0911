/*
 * Carries the signature picture as bytes. toString renders them element by element with
 * Arrays.toString, followed by the inherited code and message.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.base.BaseResponse;

import java.util.Arrays;

/**
 * 签名响应实体
 * 
 */

public class ResponseGetSignBean extends BaseResponse {

	public byte[] signpic;

	@Override
	public String toString() {
		return "ResponseGetSignBean [signpic=" + Arrays.toString(signpic)
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}



}

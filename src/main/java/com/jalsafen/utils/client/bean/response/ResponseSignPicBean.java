/*
 * Carries the msg8583 bytes returned for a signature upload. toString lists them with
 * Arrays.toString, then the inherited code and message.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.base.BaseResponse;

import java.util.Arrays;

/**
 * 上传签名响应实体
 * 
 */

public class ResponseSignPicBean extends BaseResponse {

	public byte[] msg8583;

	@Override
	public String toString() {
		return "ResponseSignPicBean [msg8583=" + Arrays.toString(msg8583)
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}


}

/*
 * Has no data of its own; the outcome is the inherited responseCode and errorMsg, which toString
 * prints.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.base.BaseResponse;

/**
 * 删除信用卡
 * 
 * 
 */
public class ResponseDeleCCBean extends BaseResponse {

	@Override
	public String toString() {
		return "ResponseDeleCCBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}

}

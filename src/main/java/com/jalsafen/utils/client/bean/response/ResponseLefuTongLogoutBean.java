/*
 * Has no fields of its own; the outcome is the inherited responseCode and errorMsg, which toString
 * prints.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.base.BaseResponse;

/**
 * 退出登陆响应实体
 * 
 * 
 */
public class ResponseLefuTongLogoutBean extends BaseResponse {

	@Override
	public String toString() {
		return "ResponseLogoutBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}

}

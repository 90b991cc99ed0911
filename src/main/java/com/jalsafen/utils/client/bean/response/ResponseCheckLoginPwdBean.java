/*
 * Has no fields of its own: the outcome is the inherited responseCode and errorMsg, both printed
 * by toString.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.base.BaseResponse;

/**
 * 校验登录密码响应实体
 * 
 * 
 */
public class ResponseCheckLoginPwdBean extends BaseResponse{

	@Override
	public String toString() {
		return "ResponseBindDeviceBean [responseCode=" + responseCode
				+ ", errorMsg=" + errorMsg + "]";
	}

}

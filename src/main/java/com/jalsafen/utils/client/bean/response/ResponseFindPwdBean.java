/*
 * Standalone result holding a code, a message and a result string; it does not extend
 * BaseResponse.
 */
package com.jalsafen.utils.client.bean.response;

/**
 * 忘记密码页面
 */
public class ResponseFindPwdBean {

	public String resultCode;
	public String resultMsg;
	public String result;

}

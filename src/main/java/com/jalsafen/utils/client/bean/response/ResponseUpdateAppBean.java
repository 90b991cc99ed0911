/*
 * Update check result in which every value is a string, so compare with equals. updateType holds
 * one of the UPDATE_ codes, url a location and loginStatus one of the login codes.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.base.BaseResponse;

/**
 * 版本更新响应实体
 * 
 * 
 */
public class ResponseUpdateAppBean extends BaseResponse {
	public static final String UPDATE_NONE = "0"; // 不更新
	public static final String UPDATE_OPTIONAL = "1"; // 可选更新
	public static final String UPDATE_FORCE = "2"; // 强制更新
	public static final String UPDATE_UNRECONGNIZED_OS = "3"; // 未知系统

	/**
	 * UNKNOWN has the same value as UPDATE_FORCE. Compare loginStatus only against the login
	 * constants, and updateType only against the UPDATE_ ones.
	 */
	public static final String UNKNOWN = "2"; // 未知
	public static final String LOGIN = "1"; // 已登陆
	public static final String UNLOGIN = "0"; // 未登陆

	public String updateType;
	public String url;
	public String loginStatus;

	@Override
	public String toString() {
		return "ResponseUpdateAppBean [updateType=" + updateType + ", url="
				+ url + ", loginStatus=" + loginStatus + ", responseCode="
				+ responseCode + ", errorMsg=" + errorMsg + "]";
	}

}

/*
 * Parameter update result with terminal code, shop code and master key value strings. toString
 * prints all three, including the key value, but not the inherited fields.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.base.BaseResponse;

/**
 * 参数更新
 * 
 * 
 */
public class ResponseUpdateParamBean extends BaseResponse {

	public String terminalCode;
	public String shopCode;
	public String masterKeyValue;

	@Override
	public String toString() {
		return "ResponseUpdateParamBean [terminalCode=" + terminalCode
				+ ", shopCode=" + shopCode + ", masterKeyValue="
				+ masterKeyValue + "]";
	}

}

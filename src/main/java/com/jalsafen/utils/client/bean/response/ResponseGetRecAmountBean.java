/*
 * Adds returnCode, order ID and amount strings to the inherited fields. toString prints only these
 * three own fields.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.base.BaseResponse;

/**
 * 获取应还总额响应实体
 * 
 */

public class ResponseGetRecAmountBean extends BaseResponse {
	
	public String returnCode;
	public String orderID;
	public String amount;
	@Override
	public String toString() {
		return "ResponseGetRecAmountBean [returnCode=" + returnCode
				+ ", orderID=" + orderID + ", amount=" + amount + "]";
	}
	
	
	

}

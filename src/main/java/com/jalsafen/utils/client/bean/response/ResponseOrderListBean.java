/*
 * Wraps the OrderListBean built by parseOrderList, with its daily summary and orders. toString
 * prints it along with the inherited code and message.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.bean.OrderListBean;
import com.jalsafen.utils.client.base.BaseResponse;

/**
 * 历史流水单条实体
 * 
 */

public class ResponseOrderListBean extends BaseResponse {

    public OrderListBean orderListBean;

	@Override
	public String toString() {
		return "ResponseOrderListBean [orderListBean=" + orderListBean
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

	
}

/*
 * Holds a single OrderSettleListBean in a field named orderListBean. toString prints it together
 * with the inherited responseCode and errorMsg.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.bean.OrderSettleListBean;
import com.jalsafen.utils.client.base.BaseResponse;

/**
 * 流水清算单条实体
 * 
 */

public class ResponseOrderSettleListBean extends BaseResponse {

    public OrderSettleListBean orderListBean;

    @Override
    public String toString() {
        return "ResponseOrderSettleListBean [orderListBean=" + orderListBean
                + ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
                + "]";
    }


}

/*
 * Holds a plain list of Order entries with no summary figures, unlike OrderListBean. toString
 * prints the list with the inherited code and message.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.bean.Order;
import com.jalsafen.utils.client.base.BaseResponse;

import java.util.List;

/**
 * 历史流水多条实体
 * 
 */

public class ResponseOrderMoreListBean extends BaseResponse {

    public List<Order> orderMoreList;
    @Override
    public String toString() {
        return "ResponseOrderMoreListBean [orderMoreList=" + orderMoreList
                + ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
                + "]";
    }

}

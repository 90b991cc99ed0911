/*
 * Carries the credit card list that parseCreditCards produces. toString prints only the list, not
 * the inherited code or message.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.bean.CreditCardBean;
import com.jalsafen.utils.client.base.BaseResponse;

import java.util.List;

/**
 * 绑定信用卡响应实体
 * 
 */

public class ResponseBindCCBean extends BaseResponse{

    public List<CreditCardBean> creditCardBeanList;

    @Override
    public String toString() {
        return "ResponseBindCCBean [creditCardBeanList=" + creditCardBeanList + "]";
    }
}

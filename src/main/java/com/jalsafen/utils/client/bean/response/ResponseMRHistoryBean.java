/*
 * Wraps the recharge history list that parseMrHistory returns. toString prints only the list, not
 * the inherited code or message.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.bean.MRHistoryBean;
import com.jalsafen.utils.client.base.BaseResponse;

import java.util.List;

/**
 * 充值历史记录响应实体
 * 
 */

public class ResponseMRHistoryBean extends BaseResponse {

    public List<MRHistoryBean> mrHistoryList;
    @Override
    public String toString() {
        return "ResponseRpHistoryBean [repayHistoryBeanList=" + mrHistoryList + "]";
    }


}

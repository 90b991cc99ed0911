/*
 * Wraps the repayment history list that parseRepayHistory returns. Each entry holds createTime,
 * payBackAmount and status strings, as in the sample record. toString prints only the list.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.bean.RepayHistoryBean;
import com.jalsafen.utils.client.base.BaseResponse;

import java.util.List;

/**
 * 还款历史记录响应实体
 * 
 */

public class ResponseRpHistoryBean extends BaseResponse {
    /*
	 *[{
	 *"createTime":"2012-12-09 10:10:10",
	 *"payBackAmount":"50000", 
	 *"status":"成功" 
	 *}]
	 */

    public List<RepayHistoryBean> repayHistoryBeanList;
    @Override
    public String toString() {
        return "ResponseRpHistoryBean [repayHistoryBeanList=" + repayHistoryBeanList + "]";
    }


}

/*
 * Card lookup result holding result, bankNo and bankName strings; toString leaves out the
 * inherited responseCode and errorMsg.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.base.BaseResponse;

public class ResponseCardInfoBean extends BaseResponse {
	public String result;
	public String bankNo;
	public String bankName;
	@Override
	public String toString() {
		return "ResponseCardInfoBean [result=" + result + ", bankNo="
				+ bankNo + ", bankName=" + bankName + "]";
	}

}

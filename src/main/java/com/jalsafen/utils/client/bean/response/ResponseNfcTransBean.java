/*
 * NFC transaction result with the retrieval reference number, settlement date and field 55 data
 * kept for a later signature request. toString omits the inherited code and message.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.base.BaseResponse;

/**
 * nfc交易响应实体
 * 
 */

public class ResponseNfcTransBean extends BaseResponse {

	public String retrievalReferenceNumber;
	/**清算日期*/
	public String dateSettlement;
	/**域55，用于电子签名请求 */
	public String field55ForSign;

	@Override
	public String toString() {
		return "ResponseNfcTransBean [retrievalReferenceNumber="
				+ retrievalReferenceNumber + ", dateSettlement="
				+ dateSettlement + ", field55ForSign=" + field55ForSign + "]";
	}

	


}

/*
 * Request for settlement records keyed by channel customer number and batch number, sent as
 * "terminalCode|batchNo" field-4 bytes.
 */
package com.jalsafen.utils.client.bean.request;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

/**
 * 结算流水获取参数：渠道客户号|批次号
 */
public class RequestOrderSettleListBean extends Iso8583MessageBase {

	private String terminalCode;// 渠道客户号
	private String batchNo;

	public RequestOrderSettleListBean() {
	}

	@Override
	public byte[] generateField4Data() {
		// With terminalCode C1 and batchNo 000001 the payload is "C1|000001"; an unset batch gives
		// "C1|null".
		return new StringBuffer().append(terminalCode).append("|")
				.append(batchNo).toString().getBytes();
	}

	public void setData(String terminalCode, String batchNo) {
		this.terminalCode = terminalCode;
		this.batchNo = batchNo;
	}

	/**
	 * Includes the inherited field5, operatorCode, loginKey and macKey.
	 */
	@Override
	public String toString() {
		return "RequestOrderSettleListBean [terminalCode=" + terminalCode
				+ ", batchNo=" + batchNo + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}
}

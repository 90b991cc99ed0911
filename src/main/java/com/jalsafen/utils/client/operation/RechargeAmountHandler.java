/*
 * Requests a recharge order with GET_RECHARGEAMOUNT through SocketCore.send2 and parses the split
 * reply into a ResponseGetRecAmountBean. The reply has two levels of status: an outer code in
 * element 0 and, on outer success, a return code in element 1. The order ID and amount are read
 * only when both codes are "00".
 */
package com.jalsafen.utils.client.operation;

import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.MacType;
import com.jalsafen.utils.client.api.MacVerifier;
import com.jalsafen.utils.client.api.MessageBuilder;
import com.jalsafen.utils.client.api.TransCode;
import com.jalsafen.utils.client.bean.request.RequestGetRecAmountBean;
import com.jalsafen.utils.client.bean.response.ResponseGetRecAmountBean;
import com.jalsafen.utils.client.base.GenericBase;
import com.jalsafen.utils.client.exception.SocketCore;

public class RechargeAmountHandler extends
		GenericBase<ResponseGetRecAmountBean, RequestGetRecAmountBean> {

	/**
	 * 申请充值订单。
	 * 
	 * @param requestBean
	 *            请求报文
	 * @return 订单号及金额
	 */
	@Override
	public ResponseGetRecAmountBean send(RequestGetRecAmountBean requestBean)
			throws Exception {
		byte[] field4 = requestBean.generateField4Data(); // 组装field4

		// The optional slots are null, and macKey is given both here and to parseResponse.
		byte[] sendData = SocketCore.send2(MessageBuilder.buildMessage(
				TransCode.GET_RECHARGEAMOUNT, requestBean.operatorCode,
				requestBean.loginKey, field4, requestBean.field5,
				null, null, MacType.MSG_MAC_TYPE_LOGIN, requestBean.macKey,
				null)); // 发送报文并接受返回结果

		ResponseGetRecAmountBean responseBean = parseResponse(requestBean.macKey,
				sendData);

		return responseBean;
	}

	/**
	 * 将二线返回的报文解析为交易结果Bean对象。
	 * 
	 * @param sendKey
	 *            MAC密钥
	 * @param responseData
	 *            返回的报文
	 * @return 交易结果
	 */
	@Override
	protected ResponseGetRecAmountBean parseResponse(String sendKey,
			byte[] responseData) throws Exception {
		ResponseGetRecAmountBean ResponseBean = new ResponseGetRecAmountBean();
		String[] response = null;

		// There is no try, so exceptions from verifyAndSplit or from a short array reach the
		// caller unchanged.
		response = MacVerifier.verifyAndSplit(MacType.MSG_MAC_TYPE_LOGIN,
				TransCode.GET_RECHARGEAMOUNT, sendKey, responseData);
		if (!"00".equals(response[0])) {
			ResponseBean.responseCode = response[0];
			ResponseBean.errorMsg = response[1];
		} else {
			// Example: ["00","05"] sets returnCode to "05" and leaves orderID and amount unset.
			// ["00","00",id,amt] also sets orderID to id and amount to amt.
			ResponseBean.responseCode = response[0];
			ResponseBean.returnCode = response[1];
			if ("00".equals(response[1])) {
				ResponseBean.orderID = response[2];
				// The order ID is logged right after it is read, before amount is taken from
				// element 3.
				AppLog.debug("orderid:" + ResponseBean.orderID);
				ResponseBean.amount = response[3];
			}
		}

		return ResponseBean;
	}
}

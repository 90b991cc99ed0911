/*
 * Queries card information with a GET_CARDINFO request that is built and sent through
 * SocketCore.send2. parseResponse then maps the split reply onto a ResponseCardInfoBean, reading
 * error text or three result fields depending on the code in element 0.
 */
package com.jalsafen.utils.client.operation;

import com.jalsafen.utils.client.api.MacType;
import com.jalsafen.utils.client.api.MacVerifier;
import com.jalsafen.utils.client.api.MessageBuilder;
import com.jalsafen.utils.client.api.TransCode;
import com.jalsafen.utils.client.bean.request.RequestCardInfoBean;
import com.jalsafen.utils.client.bean.response.ResponseCardInfoBean;
import com.jalsafen.utils.client.base.GenericBase;
import com.jalsafen.utils.client.exception.SocketCore;

public class CardInfoHandler extends
		GenericBase<ResponseCardInfoBean, RequestCardInfoBean> {

	/**
	 * 查询卡信息
	 * 
	 * @param requestBean
	 *            请求报文
	 * @return 卡信息查询结果
	 */
	@Override
	public ResponseCardInfoBean send(RequestCardInfoBean requestBean) throws Exception {
		
		byte[] field4 = requestBean.generateField4Data(); // 组装field4

		// The two nulls after field5 and the last null are optional slots this request leaves
		// empty, and the MAC key follows the MAC type.
		byte[] sendData = SocketCore.send2(MessageBuilder.buildMessage(
				TransCode.GET_CARDINFO, requestBean.operatorCode,
				requestBean.loginKey, field4, requestBean.field5,
				null, null, MacType.MSG_MAC_TYPE_LOGIN, requestBean.macKey, null)); // 发送报文并且接收返回结果

		ResponseCardInfoBean responseBean = parseResponse(requestBean.macKey, sendData);

		return responseBean;
	}

	@Override
	protected ResponseCardInfoBean parseResponse(String sendKey, byte[] responseData)
			throws Exception {
		ResponseCardInfoBean responseBean = new ResponseCardInfoBean();
		String[] response = null;

		// Unlike most handlers in this package there is no try here, so an exception from
		// verifyAndSplit or from a short array reaches the caller unchanged.
		response = MacVerifier
				.verifyAndSplit(MacType.MSG_MAC_TYPE_LOGIN,
						TransCode.GET_CARDINFO, sendKey, responseData);

		if (!"00".equals(response[0])) {
			responseBean.responseCode = response[0];
			responseBean.errorMsg = response[1];
		} else {
			// On success element 1 is skipped, and result, bankNo and bankName come from elements
			// 2 to 4. A success reply with fewer than five elements therefore throws
			// ArrayIndexOutOfBoundsException.
			responseBean.responseCode = response[0];
			responseBean.result = response[2];
			responseBean.bankNo = response[3];
			responseBean.bankName = response[4];
		}
	
		return responseBean;
	}

}

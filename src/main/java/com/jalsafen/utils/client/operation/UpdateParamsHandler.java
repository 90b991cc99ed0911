/*
 * Requests updated parameters with UPDATE_PARAMS through SocketCore.send2 and maps the split reply
 * onto a ResponseUpdateParamBean. On failure it keeps the code and error text. On code "00" it
 * reads the terminal code, shop code and master key value from elements 1 to 3. No state is kept
 * between calls.
 */
package com.jalsafen.utils.client.operation;

import com.jalsafen.utils.client.api.MacType;
import com.jalsafen.utils.client.api.MacVerifier;
import com.jalsafen.utils.client.api.MessageBuilder;
import com.jalsafen.utils.client.api.TransCode;
import com.jalsafen.utils.client.api.ClientException;
import com.jalsafen.utils.client.bean.request.RequestUpdateParamBean;
import com.jalsafen.utils.client.bean.response.ResponseUpdateParamBean;
import com.jalsafen.utils.client.base.GenericBase;
import com.jalsafen.utils.client.exception.SocketCore;

public class UpdateParamsHandler extends
		GenericBase<ResponseUpdateParamBean, RequestUpdateParamBean> {

	/**
	 * 发送更新参数报文，并返回交易结果
	 * 
	 * @param requestBean
	 *            请求交易报文
	 * @return 交易结果
	 */
	@Override
	public ResponseUpdateParamBean send(RequestUpdateParamBean requestBean)
			throws Exception {
		byte[] field4 = requestBean.generateField4Data(); // 组装field4

		// The optional slots after field5 and at the end stay null, and the MAC type and macKey
		// sit in their usual positions.
		byte[] sendData = SocketCore.send2(MessageBuilder.buildMessage(
				TransCode.UPDATE_PARAMS, requestBean.operatorCode,
				requestBean.loginKey, field4, requestBean.field5,
				null, null, MacType.MSG_MAC_TYPE_LOGIN, requestBean.macKey,
				null)); // 发送报文并接收返回结果

		// macKey is passed on, so the reply is handled with the same key that built the request.
		ResponseUpdateParamBean responseBean = parseResponse(requestBean.macKey,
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
	protected ResponseUpdateParamBean parseResponse(String sendKey,
			byte[] responseData) throws Exception {
		ResponseUpdateParamBean responseBean = new ResponseUpdateParamBean();
		String[] response = null;
		try {
			response = MacVerifier
					.verifyAndSplit(MacType.MSG_MAC_TYPE_LOGIN,
							TransCode.UPDATE_PARAMS, sendKey,
							responseData);

			// Any code other than "00" stores element 1 as error text, and the parameter fields
			// are then left unset.
			if (!"00".equals(response[0])) {
				responseBean.responseCode = response[0];
				responseBean.errorMsg = response[1];
			} else {
				responseBean.responseCode = response[0];
				// A success reply needs at least four elements: terminalCode from element 1,
				// shopCode from element 2 and masterKeyValue from element 3.
				responseBean.terminalCode = response[1];
				responseBean.shopCode = response[2];
				responseBean.masterKeyValue = response[3];
			}
		} catch (Exception e) {
			// Every exception in the try, including a short array, is turned into a
			// ClientException with a fixed message.
			throw new ClientException("parse response data error");
		}
		return responseBean;
	}

}

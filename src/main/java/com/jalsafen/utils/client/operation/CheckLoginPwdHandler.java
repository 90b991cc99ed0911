/*
 * Sends a CHECK_LOGIN_PWD request built from the bean's operator, keys, field4 and field5 through
 * SocketCore.send2. The reply goes to parseResponse together with the same macKey. The whole
 * outcome is carried by the response code, with no payload on success.
 */
package com.jalsafen.utils.client.operation;

import com.jalsafen.utils.client.api.MacType;
import com.jalsafen.utils.client.api.MacVerifier;
import com.jalsafen.utils.client.api.MessageBuilder;
import com.jalsafen.utils.client.api.TransCode;
import com.jalsafen.utils.client.api.ClientException;
import com.jalsafen.utils.client.bean.request.RequestCheckLoginPwdBean;
import com.jalsafen.utils.client.bean.response.ResponseCheckLoginPwdBean;
import com.jalsafen.utils.client.base.GenericBase;
import com.jalsafen.utils.client.exception.SocketCore;

public class CheckLoginPwdHandler extends
		GenericBase<ResponseCheckLoginPwdBean, RequestCheckLoginPwdBean> {

	/**
	 * 校验登录密码
	 * 
	 * @param requestBean
	 *            请求校验登录密码报文
	 * @return 返回校验登录密码结果
	 */
	@Override
	public ResponseCheckLoginPwdBean send(RequestCheckLoginPwdBean requestBean)
			throws Exception {
		byte[] field4 = requestBean.generateField4Data(); // 组装field4

		// The optional slots after field5 and at the end are null; MAC type and macKey are passed
		// in the same positions as in the other handlers here.
		byte[] sendData = SocketCore.send2(MessageBuilder.buildMessage(
				TransCode.CHECK_LOGIN_PWD, requestBean.operatorCode,
				requestBean.loginKey, field4, requestBean.field5,
				null, null, MacType.MSG_MAC_TYPE_LOGIN, requestBean.macKey, null)); // 发送报文并且接收返回结果

		ResponseCheckLoginPwdBean responseBean = parseResponse(requestBean.macKey, sendData);

		return responseBean;
	}

	/**
	 * 将二线返回的报文解析为交易结果Bean对象。
	 * 
	 * @param sendKey
	 *            MAC密钥
	 * @param responseData
	 *            返回的报文
	 * @return 返回解析后结果
	 */
	@Override
	protected ResponseCheckLoginPwdBean parseResponse(String sendKey, byte[] responseData)
			throws Exception {
		ResponseCheckLoginPwdBean responseBean = new ResponseCheckLoginPwdBean();
		String[] response = null;
		try {
			response = MacVerifier
					.verifyAndSplit(MacType.MSG_MAC_TYPE_LOGIN,
							TransCode.CHECK_LOGIN_PWD, sendKey,
							responseData);

			// On a non-"00" code, element 1 is the error text. A "00" reply needs only element 0,
			// so a one-element success array is enough.
			if (!"00".equals(response[0])) {
				responseBean.responseCode = response[0];
				responseBean.errorMsg = response[1];
			} else {
				responseBean.responseCode = response[0];
			}
		} catch (Exception e) {
			// Whatever goes wrong in the split or indexing is replaced by a ClientException with
			// this fixed text, so callers see a single exception type.
			throw new ClientException("parse response data error");
		}
		return responseBean;
	}

}

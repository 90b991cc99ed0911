/*
 * Sends a MOBILE_RECHARGE request through SocketCore.sendOnPreSocket and parses the reply into a
 * ResponseTransBean. parseResponse keeps the code in element 0 and reads element 1 as error text
 * or as a hex string that is decoded into msg8583. The message layout and the parsing match the
 * credit-card repayment and general transaction handlers; only the transaction code differs.
 */
package com.jalsafen.utils.client.operation;

import com.jalsafen.utils.client.api.MacType;
import com.jalsafen.utils.client.api.MacVerifier;
import com.jalsafen.utils.client.api.MessageBuilder;
import com.jalsafen.utils.client.api.TransCode;
import com.jalsafen.utils.client.api.ClientException;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.base.GenericBase;
import com.jalsafen.utils.client.exception.SocketCore;
import com.jalsafen.utils.iso8583.codec.IsoUtils;

public class MobileRechargeHandler extends
		GenericBase<ResponseTransBean, RequestTransBean> {

	/**
	 * 发送手机充值交易报文，并返回交易结果
	 * 
	 * @param requestBean
	 *            请求交易报文
	 * @return 交易结果
	 */
	@Override
	public ResponseTransBean send(RequestTransBean requestBean)
			throws Exception {
		byte[] field4 = requestBean.generateField4Data(); // 组装field4

		// Uses sendOnPreSocket instead of send2, while the arguments to buildMessage match the
		// other handlers, with null optional slots.
		byte[] sendData = SocketCore.sendOnPreSocket(MessageBuilder.buildMessage(
				TransCode.MOBILE_RECHARGE, requestBean.operatorCode,
				requestBean.loginKey, field4, requestBean.field5,
				null, null, MacType.MSG_MAC_TYPE_LOGIN, requestBean.macKey,
				null)); // 发送报文并接受返回结果

		// The same macKey goes to parsing, so the reply is handled with the key the request was
		// built with.
		ResponseTransBean responseBean = parseResponse(requestBean.macKey,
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
	protected ResponseTransBean parseResponse(String sendKey,
			byte[] responseData) throws Exception {
		ResponseTransBean responseBean = new ResponseTransBean();
		byte[] msg = null;
		String[] response = null;
		try {
			response = MacVerifier.verifyAndSplit(MacType.MSG_MAC_TYPE_LOGIN,
					TransCode.MOBILE_RECHARGE, sendKey, responseData);

			// A null or any non-"00" code is treated as failure, and element 1 is then error text.
			if (!"00".equals(response[0])) {
				responseBean.responseCode = response[0];
				responseBean.errorMsg = response[1];
			} else {
				responseBean.responseCode = response[0];
				// Element 1 must be a hex string on success; if IsoUtils cannot decode it, the
				// catch below reports the failure.
				msg = IsoUtils
						.hexStringToBytes(response[1]);
				responseBean.msg8583 = msg;
			}
		} catch (Exception e) {
			// Every exception from the try becomes a ClientException with this fixed message.
			throw new ClientException("parse response data error");
		}
		return responseBean;
	}

}

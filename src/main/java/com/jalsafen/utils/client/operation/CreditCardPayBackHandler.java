/*
 * Performs a credit-card repayment with CREDIT_CARD_PAY_BACK. send assembles field4, builds the
 * message and sends it with SocketCore.sendOnPreSocket, then passes the reply and macKey to
 * parseResponse. On a "00" code, element 1 of the split reply is decoded from hex into msg8583;
 * otherwise it is kept as error text.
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

public class CreditCardPayBackHandler extends
	GenericBase<ResponseTransBean, RequestTransBean> {

	/**
	 * 发送信用卡还款交易报文，并返回交易结果
	 * 
	 * @param requestBean
	 *            请求交易报文
	 * @return 交易结果
	 */
	@Override
	public ResponseTransBean send(RequestTransBean requestBean)
			throws Exception {
		byte[] field4 = requestBean.generateField4Data(); // 组织field4

		// Goes through sendOnPreSocket rather than send2, as do the mobile recharge and general
		// transaction handlers. The reply bytes are then handled exactly as send2 results are.
		byte[] sendData = SocketCore.sendOnPreSocket(MessageBuilder
				.buildMessage(TransCode.CREDIT_CARD_PAY_BACK, requestBean.operatorCode,
						requestBean.loginKey, field4, requestBean.field5,
						null, null, MacType.MSG_MAC_TYPE_LOGIN,
						requestBean.macKey, null)); // 发送报文并接收返回结果

		// The macKey used to build the message is the one given for parsing, so both sides of the
		// exchange use one key.
		ResponseTransBean responseBean = parseResponse(requestBean.macKey, sendData);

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
	protected ResponseTransBean parseResponse(String sendKey, byte[] responseData)
			throws Exception {
		ResponseTransBean responseBean = new ResponseTransBean();
		byte[] msg = null;
		String[] response = null;
		try {
			response = MacVerifier
					.verifyAndSplit(MacType.MSG_MAC_TYPE_LOGIN,
							TransCode.CREDIT_CARD_PAY_BACK, sendKey,
							responseData);

			// Element 1 carries different data in the two branches: error text here, a hex-encoded
			// message on success.
			if (!"00".equals(response[0])) {
				responseBean.responseCode = response[0];
				responseBean.errorMsg = response[1];
			} else {
				responseBean.responseCode = response[0];
				// The decoded bytes are stored as they are; reading the 8583 fields out of msg8583
				// is left to the caller.
				msg = IsoUtils.hexStringToBytes(response[1]);
				responseBean.msg8583 = msg;
			}
		} catch (Exception e) {
			// A failed split, a missing element or a bad hex string all end up as this
			// ClientException with a fixed message.
			throw new ClientException("parse response data error");
		}
		return responseBean;
	}

}

/*
 * Sends an NFC_SIGN confirmation through SocketCore.send2 and turns the split reply into a
 * ResponseNfcSignBean. A failure keeps the code and error text; a success keeps only the code. The
 * class is declared over BaseResponse, but both methods return the narrower ResponseNfcSignBean.
 */
package com.jalsafen.utils.client.operation;

import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.MacType;
import com.jalsafen.utils.client.api.MacVerifier;
import com.jalsafen.utils.client.api.MessageBuilder;
import com.jalsafen.utils.client.api.TransCode;
import com.jalsafen.utils.client.api.ClientException;
import com.jalsafen.utils.client.bean.request.RequestNfcSignBean;
import com.jalsafen.utils.client.bean.response.ResponseNfcSignBean;
import com.jalsafen.utils.client.base.BaseResponse;
import com.jalsafen.utils.client.base.GenericBase;
import com.jalsafen.utils.client.exception.SocketCore;

/**
 * Java accepts the narrower return types of send and parseResponse as covariant overrides only
 * because ResponseNfcSignBean is a subtype of BaseResponse.
 */
public class NfcSignHandler extends GenericBase<BaseResponse, RequestNfcSignBean> {

	/**
	 * 发送nfc确认签名，并返回交易结果
	 * 
	 * @param requestBean
	 *            请求交易报文
	 * @return 交易结果
	 */
	@Override
	public ResponseNfcSignBean send(RequestNfcSignBean requestBean) throws Exception {
		byte[] field4 = requestBean.generateField4Data(); // 组装field4

		byte[] sendData = SocketCore.send2(MessageBuilder.buildMessage(TransCode.NFC_SIGN,
				requestBean.operatorCode, requestBean.loginKey, field4, requestBean.field5,
				null, null, MacType.MSG_MAC_TYPE_LOGIN, requestBean.macKey, null)); // 发送报文并接受返回结果

		// The request's macKey is reused when parsing, which keeps building and parsing on the
		// same key.
		ResponseNfcSignBean responseBean = parseResponse(requestBean.macKey, sendData);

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
	protected ResponseNfcSignBean parseResponse(String sendKey, byte[] responseData) throws Exception {
		ResponseNfcSignBean responseBean = new ResponseNfcSignBean();
		String[] response = null;
		try {
			response = MacVerifier.verifyAndSplit(MacType.MSG_MAC_TYPE_LOGIN, TransCode.NFC_SIGN, sendKey, responseData);

			// On a non-"00" code, element 1 is stored as the error text.
			if (!"00".equals(response[0])) {
				responseBean.responseCode = response[0];
				responseBean.errorMsg = response[1];
			} else {
				responseBean.responseCode = response[0];
				// Only element 0 is logged, and it is "00" in this branch; no payload element is
				// read.
				AppLog.debug("json:"+response[0]);
			}
		} catch (Exception e) {
			// Any exception in the try comes out as a ClientException with a fixed message.
			throw new ClientException("parse response data error");
		}
		return responseBean;
	}

}

/*
 * Runs an NFC transaction. send builds an NFC_TRANS message that also carries the bean's errRes
 * and sends it through SocketCore.send2. parseResponse maps the split reply into a
 * ResponseNfcTransBean, which on success holds the settlement date, the retrieval reference number
 * and the field 55 data used later for signing.
 */
package com.jalsafen.utils.client.operation;

import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.MacType;
import com.jalsafen.utils.client.api.MacVerifier;
import com.jalsafen.utils.client.api.MessageBuilder;
import com.jalsafen.utils.client.api.TransCode;
import com.jalsafen.utils.client.api.ClientException;
import com.jalsafen.utils.client.bean.request.RequestNfcBean;
import com.jalsafen.utils.client.bean.response.ResponseNfcTransBean;
import com.jalsafen.utils.client.base.GenericBase;
import com.jalsafen.utils.client.exception.SocketCore;

public class NfcTransHandler extends GenericBase<ResponseNfcTransBean, RequestNfcBean> {

	/**
	 * 发送nfc交易报文，并返回交易结果
	 * 
	 * @param requestBean
	 *            请求交易报文
	 * @return 交易结果
	 */
	@Override
	public ResponseNfcTransBean send(RequestNfcBean requestBean)
			throws Exception {
		byte[] field4 = requestBean.generateField4Data(); // 组装field4

		// The sixth argument carries requestBean.errRes, where most handlers in this package pass
		// null.
		byte[] sendData = SocketCore.send2(MessageBuilder.buildMessage(
				TransCode.NFC_TRANS, requestBean.operatorCode,
				requestBean.loginKey, field4, requestBean.field5,requestBean.errRes,
				null, MacType.MSG_MAC_TYPE_LOGIN, requestBean.macKey,
				null)); // 发送报文并接受返回结果

		ResponseNfcTransBean responseBean = parseResponse(requestBean.macKey, sendData);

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
	protected ResponseNfcTransBean parseResponse(String sendKey,
			byte[] responseData) throws Exception {
		ResponseNfcTransBean responseBean = new ResponseNfcTransBean();
		String[] response = null;
		try {
			response = MacVerifier.verifyAndSplit(MacType.MSG_MAC_TYPE_LOGIN,
					TransCode.NFC_TRANS, sendKey, responseData);

			// On failure, element 1 is the error text, not the reference number it holds on
			// success.
			if (!"00".equals(response[0])) {
				responseBean.responseCode = response[0];
				responseBean.errorMsg = response[1];
			} else {
				// Logs the element count before indexing, which helps when a short success reply
				// triggers the catch below.
				AppLog.debug("-------------"+response.length);
				responseBean.responseCode = response[0];
				// The mapping is not in index order: element 1 is the reference number, element 2
				// the settlement date and element 3 field55ForSign. A success reply needs at least
				// four elements.
				responseBean.dateSettlement = response[2];
				responseBean.retrievalReferenceNumber = response[1];
				responseBean.field55ForSign = response[3];
				
				AppLog.debug("json:"+response[0]+"---"+response[1]+"-----"+response[2]+"--------"+responseBean.toString());
			}
		} catch (Exception e) {
			// An exception from the split, the indexing or the logging is replaced by a
			// ClientException with a fixed message.
			throw new ClientException("parse response data error");
		}
		return responseBean;
	}

}

/*
 * Uploads an electronic signature image with SIGN_PIC through SocketCore.send2, passing the bean's
 * purchase time in an optional message slot. parseResponse splits the reply and, on code "00",
 * decodes element 1 from hex into msg8583; otherwise element 1 is kept as error text.
 */
package com.jalsafen.utils.client.operation;

import com.jalsafen.utils.client.api.MacType;
import com.jalsafen.utils.client.api.MacVerifier;
import com.jalsafen.utils.client.api.MessageBuilder;
import com.jalsafen.utils.client.api.TransCode;
import com.jalsafen.utils.client.api.ClientException;
import com.jalsafen.utils.client.bean.request.RequestSignPicBean;
import com.jalsafen.utils.client.bean.response.ResponseSignPicBean;
import com.jalsafen.utils.client.base.GenericBase;
import com.jalsafen.utils.client.exception.SocketCore;
import com.jalsafen.utils.iso8583.codec.IsoUtils;

public class SignPicHandler extends GenericBase<ResponseSignPicBean, RequestSignPicBean> {

	/**
	 * 发送电子签名图片，并返回交易结果
	 * 
	 * @param requestBean
	 *            请求交易报文
	 * @return 交易结果
	 */
	@Override
	public ResponseSignPicBean send(RequestSignPicBean requestBean) throws Exception {
		byte[] field4 = requestBean.generateField4Data(); // 组装field4

		// The sixth argument is requestBean.getPurchaseTime(), where most handlers here pass null.
		// The later slots stay null.
		byte[] sendData = SocketCore.send2(MessageBuilder.buildMessage(TransCode.SIGN_PIC,
				requestBean.operatorCode, requestBean.loginKey, field4,
				requestBean.field5, requestBean.getPurchaseTime(), null,
				MacType.MSG_MAC_TYPE_LOGIN, requestBean.macKey, null)); // 发送报文并接受返回结果

		// The request's macKey is reused, so parsing uses the key the message was built with.
		ResponseSignPicBean responseBean = parseResponse(requestBean.macKey, sendData);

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
	protected ResponseSignPicBean parseResponse(String sendKey, byte[] responseData) throws Exception {
		ResponseSignPicBean responseBean = new ResponseSignPicBean();
		byte[] msg = null;
		String[] response = null;
		try {
			response = MacVerifier.verifyAndSplit(MacType.MSG_MAC_TYPE_LOGIN, TransCode.SIGN_PIC, sendKey, responseData);

			// A non-"00" or null code puts element 1 into errorMsg.
			if (!"00".equals(response[0])) {
				responseBean.responseCode = response[0];
				responseBean.errorMsg = response[1];
			} else {
				responseBean.responseCode = response[0];
				// On success, element 1 must decode from hex; otherwise the catch below fires.
				msg = IsoUtils.hexStringToBytes(response[1]);
				responseBean.msg8583 = msg;
			}
		} catch (Exception e) {
			// Unlike the other handlers, the message appends the caught exception's string form,
			// so its type and text appear in the ClientException.
			throw new ClientException("parse response data error   =="+e);
		}
		return responseBean;
	}

}

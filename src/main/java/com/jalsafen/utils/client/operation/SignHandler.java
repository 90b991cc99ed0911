/*
 * Fetches a signature image with GET_SIGN through SocketCore.send2. Unlike the split-based
 * handlers, parseResponse takes the reply as raw bytes from MacVerifier.verifyAndStrip: the first
 * two bytes form the response code, and on success everything after byte 3 becomes signpic.
 */
package com.jalsafen.utils.client.operation;

import com.jalsafen.utils.client.api.MacType;
import com.jalsafen.utils.client.api.MacVerifier;
import com.jalsafen.utils.client.api.MessageBuilder;
import com.jalsafen.utils.client.api.TransCode;
import com.jalsafen.utils.client.api.ClientException;
import com.jalsafen.utils.client.bean.request.RequestGetSignBean;
import com.jalsafen.utils.client.bean.response.ResponseGetSignBean;
import com.jalsafen.utils.client.base.GenericBase;
import com.jalsafen.utils.client.exception.SocketCore;

public class SignHandler extends
		GenericBase<ResponseGetSignBean, RequestGetSignBean> {

	/**
	 * 获取签名图片。
	 * 
	 * @param requestBean
	 *            请求报文
	 * @return 签名图片结果
	 */
	@Override
	public ResponseGetSignBean send(RequestGetSignBean requestBean)
			throws Exception {
		byte[] field4 = requestBean.generateField4Data(); // 组装field4

		// Like the other handlers, the message has null optional slots, with macKey after the MAC
		// type.
		byte[] sendData = SocketCore.send2(MessageBuilder.buildMessage(
				TransCode.GET_SIGN, requestBean.operatorCode,
				requestBean.loginKey, field4, requestBean.field5,
				null, null, MacType.MSG_MAC_TYPE_LOGIN, requestBean.macKey,
				null)); // 发送报文并且接收返回结果

		ResponseGetSignBean responseBean = parseResponse(requestBean.macKey,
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
	protected ResponseGetSignBean parseResponse(String sendKey,
			byte[] responseData) throws Exception {
		ResponseGetSignBean responseBean = new ResponseGetSignBean();
		byte[] bs = null;

		try {
			// The body is kept as bytes rather than split into strings, because on success it
			// carries binary image data.
			bs = MacVerifier.verifyAndStrip(MacType.MSG_MAC_TYPE_LOGIN,
					TransCode.GET_SIGN, sendKey, responseData);

			// The code is decoded from bytes 0 and 1 with the platform default charset. A body
			// shorter than two bytes throws here and is wrapped below.
			String str = new String(bs, 0, 2);
			if (!"00".equals(str)) {
				responseBean.responseCode = str;
			} else {
				responseBean.responseCode = str;

				// 前3个字节之后为签名图片数据
				byte[] signPic = new byte[bs.length - 3];

				// Example: a 10-byte body yields a 7-byte image taken from indices 3 to 9. A
				// success body under three bytes makes the array size negative, which throws.
				System.arraycopy(bs, 3, signPic, 0, (bs.length - 3));

				responseBean.signpic = signPic;
			}
		} catch (Exception e) {
			// Any exception in the try becomes a ClientException with a fixed message.
			throw new ClientException("parse response data error");
		}
		return responseBean;
	}

}

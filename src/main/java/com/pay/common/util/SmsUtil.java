/*
 * Sends SMS messages through the SMS platform client, creating a new client for every send from
 * the host and port in the "sms" property set. The send overloads take a prepared bean and report
 * success only when a response comes back flagged SUCCESS; the three-argument one first prefixes
 * the content with the local host name. sendContentSms builds the bean from a number and text, and
 * sendSmsAsyn sends without checking the result.
 */
package com.pay.common.util;

import com.dornenex.smsplatform.isms.bean.SmsBean;
import com.dornenex.smsplatform.isms.bean.SmsResponse;
import com.dornenex.smsplatform.isms.enums.SmsSendFlag;
import com.dornenex.smsplatform.smsclient.SmsClientApiImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsUtil {
    private static final Log log=LogFactory.getLog(SmsUtil.class);
	
	/**
	 * 发送短信通知
	 * @param smsBean
	 * @param isSync 是否同步
	 * @return
	 */
	public static boolean send(SmsBean smsBean, boolean isSync){
		PropertyUtil smsPro = PropertyUtil.getInstance("sms");
		//发送短信，调用短信平台接口
		SmsClientApiImpl client = new SmsClientApiImpl(smsPro.getProperty("server.host"), Integer.parseInt(smsPro.getProperty("server.port")));
		SmsResponse response = client.send(smsBean, isSync);
		// A null response or any flag other than SUCCESS counts as failure.
		if (response != null && SmsSendFlag.SUCCESS.equals(response.getResponseFlag())) {
			return true;
		}
		return false;
	}
	
	/**
	 * 发送短信通知
	 * @param smsBean
	 * @param isSync 是否同步
	 * @param needCurrentHost 是否在内容前加当前主机名
	 * @return
	 */
	public static boolean send(SmsBean smsBean, boolean isSync, boolean needCurrentHost){
		String host = "";
		if (needCurrentHost) {
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
                // If the host name cannot be resolved the error is only logged and the content
                // gets an empty host, so it starts with a bare colon.
                log.error("", e);
			}
			// This rewrites the caller's bean in place, so sending the same bean again adds a
			// second prefix.
			smsBean.setContent(host+":"+smsBean.getContent());
		}
		return send(smsBean, isSync);
	}

    /**
     * 发送短信内容
     *
     * @param to
     *            接收号码
     * @param content
     *            短信内容
     * @return
     */
    public static boolean sendContentSms(String to, String content) {
        boolean succDeal = false;
        log.info("Send sms to " + to + " ,content=" + content);
        PropertyUtil smsPro = PropertyUtil.getInstance("sms");
        SmsBean bean = new SmsBean();
        bean.setTo(to);
        bean.setContent(content);
        SmsClientApiImpl client = new SmsClientApiImpl(smsPro.getProperty("server.host"), Integer.parseInt(smsPro.getProperty("server.port")));
        SmsResponse response = client.send(bean, false);
        if (response != null && SmsSendFlag.SUCCESS.equals(response.getResponseFlag())) {
            log.info("send sms success");
            succDeal = true;
        }
        return succDeal;
    }
    
    public static boolean sendSmsAsyn(String to, String content, boolean needCurrentHost) {
        log.info("Send sms to " + to + " ,content=" + content);
        PropertyUtil smsPro = PropertyUtil.getInstance("sms");
        String host = "";
        SmsBean bean = new SmsBean();
        if (needCurrentHost) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                log.error("", e);
            }
        	bean.setContent(host+":"+content);
        }else {
        	bean.setContent(content);
        }
        bean.setTo(to);
        SmsClientApiImpl client = new SmsClientApiImpl(smsPro.getProperty("server.host"), Integer.parseInt(smsPro.getProperty("server.port")));
        // The response is discarded, so the true result only means this call returned without
        // throwing.
        client.send(bean, false);
        return true;
    }
}

/*
 * Stand-in for the SMS platform client. It never connects anywhere: a message with a number and a
 * text is kept in a list that runs and tests can read (sent()), and is answered SUCCESS; any other
 * is answered FAIL.
 */
package com.dornenex.smsplatform.smsclient;

import com.dornenex.smsplatform.isms.bean.SmsBean;
import com.dornenex.smsplatform.isms.bean.SmsResponse;
import com.dornenex.smsplatform.isms.enums.SmsSendFlag;

import java.util.ArrayList;
import java.util.List;

public class SmsClientApiImpl {
    private static final List<SmsBean> SENT = new ArrayList<SmsBean>();

    public SmsClientApiImpl(String host, int port) {
    }

    public SmsResponse send(SmsBean bean, boolean sync) {
        if (bean == null || isEmpty(bean.getTo()) || isEmpty(bean.getContent())) {
            return new SmsResponse(SmsSendFlag.FAIL);
        }
        synchronized (SENT) {
            SENT.add(bean);
        }
        return new SmsResponse(SmsSendFlag.SUCCESS);
    }

    public static List<SmsBean> sent() {
        synchronized (SENT) {
            return new ArrayList<SmsBean>(SENT);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

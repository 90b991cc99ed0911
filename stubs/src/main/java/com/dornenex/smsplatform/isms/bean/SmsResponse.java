/*
 * Stand-in for the SMS platform client's reply: whether the platform took the message.
 */
package com.dornenex.smsplatform.isms.bean;

import com.dornenex.smsplatform.isms.enums.SmsSendFlag;

public class SmsResponse {
    private final SmsSendFlag responseFlag;

    public SmsResponse(SmsSendFlag responseFlag) {
        this.responseFlag = responseFlag;
    }

    public SmsSendFlag getResponseFlag() {
        return responseFlag;
    }
}

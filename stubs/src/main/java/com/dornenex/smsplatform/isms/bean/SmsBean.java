/*
 * Stand-in for the SMS platform client's message bean: the receiving number and the text.
 */
package com.dornenex.smsplatform.isms.bean;

public class SmsBean {
    private String to;
    private String content;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

/*
 * Shared error and message fields that the response beans below inherit; each stays null until
 * set.
 */
package com.jalsafen.zyt.okhttp.responseBean;

public class BaseResponseBean {
    public String errCode;
    public String errMsg;

    public String resultMsg;
    public String msg;
}

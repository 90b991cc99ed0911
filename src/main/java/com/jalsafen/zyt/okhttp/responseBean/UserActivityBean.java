/*
 * Response holder with a code, a message and a result String; toString prints all three, with
 * unset ones shown as null.
 */
package com.jalsafen.zyt.okhttp.responseBean;

public class UserActivityBean {
    public String resultCode;
    public String resultMsg;
    public String result;

    @Override
    public String toString() {
        return "UserActivityBean [result=" + result + ", resultCode=" + resultCode + ", resultMsg=" + resultMsg + "]";
    }
}

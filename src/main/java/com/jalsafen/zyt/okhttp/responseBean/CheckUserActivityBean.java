/*
 * Standalone response holder of public String fields with no base class; unset fields stay null.
 */
package com.jalsafen.zyt.okhttp.responseBean;

public class CheckUserActivityBean {

    public String resultCode;
    public String resultMsg;
    public String result;

    public String actNo;
    public String attendStatus;
    public String isActCustomer;

}

/*
 * Adds a single undoSign value to the inherited error fields.
 */
package com.jalsafen.zyt.okhttp.responseBean;

public class IsSignBean extends BaseResponseBean {

    public String undoSign;
}

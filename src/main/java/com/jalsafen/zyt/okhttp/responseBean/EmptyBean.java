/*
 * Response holder with the same thirteen fields as LoginBean on top of the inherited error fields,
 * plus a toString that prints only the fields that are set.
 */
package com.jalsafen.zyt.okhttp.responseBean;

import android.text.TextUtils;

public class EmptyBean extends BaseResponseBean {


    public String oc;
    public String ot;
    public String ilk;
    public String llk;
    public String cn;
    public String mk;
    public String pk;
    public String bf;
    public String ptl;
    public String shno;
    public String mc;
    public String resultCode;
    public String fullName;

    /**
     * Appends "name : value" for each non-empty field in a fixed order with no separator, so oc
     * "A" and ot "B" give "oc : Aot : B". pk, shno and the inherited fields are never printed.
     * TextUtils.isEmpty treats null and "" alike, so a bean with nothing set returns "".
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(oc))
            sb.append("oc : " + oc);
        if (!TextUtils.isEmpty(ot))
            sb.append("ot : " + ot);
        if (!TextUtils.isEmpty(resultCode))
            sb.append("resultCode : " + resultCode);
        if (!TextUtils.isEmpty(ilk))
            sb.append("ilk :" + ilk);
        if (!TextUtils.isEmpty(llk))
            sb.append("llk : " + llk);
        if (!TextUtils.isEmpty(cn))
            sb.append("cn : " + cn);
        if (!TextUtils.isEmpty(mk))
            sb.append("mk : " + mk);
        if (!TextUtils.isEmpty(bf))
            sb.append("bf :" + bf);
        if (!TextUtils.isEmpty(ptl))
            sb.append("ptl : " + ptl);
        if (!TextUtils.isEmpty(mc))
            sb.append("mc : " + mc);
        if (!TextUtils.isEmpty(fullName))
            sb.append("fullName : " + fullName);
        return sb.toString();
    }

}

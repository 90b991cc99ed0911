/*
 * Standalone registration result: a code and message plus nine short-named string fields; it does
 * not extend BaseResponse.
 */
package com.jalsafen.utils.client.bean.response;

/**
 * 注册接口响应信息类
 * 
 */
public class ResponseRegisterBean {
    public String resultCode;
    public String resultMsg;

    public String bf;
    public String cn;
    public String ilk;
    public String llk;
    public String mc;
    public String mk;
    public String oc;
    public String ot;
    public String ptl;
}

/*
 * Serializable result of a status query: returnCode, with 0 meaning success, a message, and a
 * nested Result. Result gathers card and account holder details, verification and credit status
 * codes, and several limit amounts, all as strings. Per the field notes, result carries values
 * only when returnCode is 0, so check the code before reading it.
 */
package com.jalsafen.utils.client.bean.response;

import java.io.Serializable;

public class RzProcessStatusBean implements Serializable {
    /**
     * Fixed version id; serialized copies stay compatible while it is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 2	是	Str	返回结果确认码,0表示成功
     */
    public String returnCode;
    /**
     * 3	是	Str	返回数据描述
     */
    public String returnMsg;
    /**
     * 4	否	Object	响应对象 当returnCode为0时，返回结果有返回值，当returnCode不为0时，返回结果没有返回值。
     */
    public Result result;

    /**
     * Static nested class, so it can be created without an outer instance. Its status fields hold
     * small codes as strings, e.g. isVeriface 1, 2 or 3.
     */
    public static class Result {

        /**
         * 银行卡号
         */
        public String bankCardNo;

        /**
         * 银行英文代码
         */
        public String bankCode;

        /**
         * 真实姓名
         */
        public String bankAccountName;

        /**
         * magNoCheckLimit	否	Str	储蓄卡非验证非验密最大限额
         */
        public String magNoCheckLimit;

        /**
         * 在第一笔交易时要传入些一进制流到安全请求接口
         */
        public String context;

        /**
        1:未电子认证
        2:已电子认证
        3:电子认证中
         */
        public String isVeriface;

        /**
         * verifaceInfo	否	Str	安全验证哪个报文
         */
        public String verifaceInfo;

        /**
        1.未包含授信信息
        2.有授信,非卡商户,
        3.授信信息查询成功
         */
        public String creditStatus;
        /**
         * creditCheckInfo	否	Str	授信信息
         */
        public String creditCheckInfo;
        
        /**
         * icLimit	可选	Str	IC卡非验证非验密最大限额
         */
        public String icLimit;
        /**
         * faceLimit	可选	Str	电子认证（人脸识别）大于20W否，刷卡大于5W次
         */
        public String faceLimit;
        
        /**
         * magCheckLimit
         *	可选	Str	储蓄卡非验证验密最大限额
         */
        public String magCheckLimit;
        
        /**
         *	amountLimit
         *	可选	Str	风控限额校验金额，商户交易总金额=当月所有成功交易总金额 + 当前交易金额
         */
        public String amountLimit;

    }
}

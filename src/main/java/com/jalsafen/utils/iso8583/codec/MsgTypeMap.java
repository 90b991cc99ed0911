/*
 * Maps each transaction type to the four-digit message type code sent for it; purchase, balance,
 * void, card payment and mobile charge all share 0200. The map is public and mutable, filled once
 * at class load, and a type without an entry, such as NFCTRAD, yields null from get.
 */
package com.jalsafen.utils.iso8583.codec;

import java.util.HashMap;

public class MsgTypeMap {

    public final static HashMap<TransType, String> typeCodes = new HashMap<TransType, String>();
    static {
        typeCodes.put(TransType.PURCHASE, "0200");
        typeCodes.put(TransType.BALANCE, "0200");
        typeCodes.put(TransType.SIGN_IN, "0800");
        typeCodes.put(TransType.SIGNATURE, "0900");
        typeCodes.put(TransType.SETTLE, "0500");
        typeCodes.put(TransType.PURCHASE_VOID, "0200");
        typeCodes.put(TransType.CREDIT_CARD_PAY, "0200");

        //IC 公钥参数数据
        typeCodes.put(TransType.IC_PK_PARAM_QUERY, "0820");
        //ic参数下载和参数下载完成
        typeCodes.put(TransType.IC_PK_PARAM_DOWNLOAD, "0800");
        typeCodes.put(TransType.IC_PK_PARAM_FINISH, "0800");

        typeCodes.put(TransType.MOBILE_CHARGE, "0200");
        typeCodes.put(TransType.ID_RECOGNIZE, "0220");
    }
}

/*
 * Plain result code and message pair.
 */
package com.jalsafen.utils.client.bean.request;

public class CurrencyResult {
    public String resultCode;
    public String resultMsg;
}

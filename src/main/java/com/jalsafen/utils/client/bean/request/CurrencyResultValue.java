/*
 * Result code and message plus one extra string value.
 */
package com.jalsafen.utils.client.bean.request;

public class CurrencyResultValue {
	public String resultCode;
	public String resultMsg;
	public String objectValue;
}

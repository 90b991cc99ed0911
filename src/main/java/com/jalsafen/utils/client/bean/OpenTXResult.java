/*
 * Two strings; a fresh instance has handlerCode null, which is not "0".
 */
package com.jalsafen.utils.client.bean;

/**
 * 开通提现结果：handlerCode 为 "0" 时成功
 */
public class OpenTXResult {
	public String handlerCode;
	public String handlerMeg;
}

/*
 * Two MAC modes; MacVerifier tests for each one explicitly.
 */
package com.jalsafen.utils.client.api;

public enum MacType {
	
	MSG_MAC_TYPE_LOGIN,//登录
	MSG_MAC_TYPE_UNLOGIN;//未登录，使用动态密钥
}

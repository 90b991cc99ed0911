/*
 * Code and message strings only.
 */
package com.jalsafen.utils.client.bean;

/**
 * 推送注册结果
 */
public class MsgCenterRegisterJPushBean {
	public String code;
	public String msg;
}

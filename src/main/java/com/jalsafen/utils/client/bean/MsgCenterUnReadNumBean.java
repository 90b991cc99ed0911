/*
 * Here content is one string, the count as text, not a list.
 */
package com.jalsafen.utils.client.bean;

/**
 * 未读消息数
 */
public class MsgCenterUnReadNumBean {
	public String code;
	public String msg;
	public String content;
}

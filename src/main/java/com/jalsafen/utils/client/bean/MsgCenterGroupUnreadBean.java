/*
 * Outer code and msg, plus content, a list of static nested MsgGroupUnread entries whose count num
 * is text.
 */
package com.jalsafen.utils.client.bean;

import java.util.List;

/**
 * 各消息分组的未读数
 */
public class MsgCenterGroupUnreadBean {
	public String code;
	public String msg;
	public List<MsgGroupUnread> content;

	public static class MsgGroupUnread {
		public String dateTime;
		public String msgGroup;
		public String num;
	}
}

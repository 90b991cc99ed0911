/*
 * Code, message and content, a list of MsgCenterListVO entries.
 */
package com.jalsafen.utils.client.bean;

import java.util.List;

/**
 * 提醒类消息列表
 */
public class MsgCenterTiXingBean {
	public String code;
	public String msg;
	public List<MsgCenterListVO> content;
}

/*
 * Has both _id, a primitive int that starts at 0, and id, an Integer that stays null until set;
 * userRead is an int.
 */
package com.jalsafen.utils.client.bean;

/**
 * 消息中心的一条消息
 */
public class MsgCenterListVO {
	public int _id;
	public Integer id;
	public String userNo;
	public String contentTxt;
	public String title;
	public String summary;
	public String sendTime;
	public String msgGroup;
	public int announceId;
	public String createTime;
	public String url;
	public int userRead;
}

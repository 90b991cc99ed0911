/*
 * Five strings; showSeq and the times are text, not numbers or dates.
 */
package com.jalsafen.utils.client.bean;

/**
 * 一条公告
 */
public class NoticeVO {
	public String bulletinId;
	public String title;
	public String showSeq;
	public String effTime;
	public String extTime;
}

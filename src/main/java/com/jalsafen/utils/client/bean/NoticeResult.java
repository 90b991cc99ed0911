/*
 * Wraps noticeList of NoticeVO entries; the list stays null until assigned.
 */
package com.jalsafen.utils.client.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 公告列表
 */
public class NoticeResult {
	public ArrayList<NoticeVO> noticeList;
}

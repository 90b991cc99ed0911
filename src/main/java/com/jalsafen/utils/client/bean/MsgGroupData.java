/*
 * Two Drawable fields, iconDrawable and iconReadDrawable, plus title and time text.
 */
package com.jalsafen.utils.client.bean;

import android.graphics.drawable.Drawable;

/**
 * 消息分组列表的一行
 */
public class MsgGroupData {
	public Drawable iconDrawable;
	public Drawable iconReadDrawable;
	public String title;
	public String time;
}

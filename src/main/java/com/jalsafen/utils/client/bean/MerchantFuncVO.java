/*
 * An int iconId and a Drawable iconDrawable sit side by side with busType and two titles.
 */
package com.jalsafen.utils.client.bean;

import android.graphics.drawable.Drawable;

/**
 * 商户页的一个功能入口
 */
public class MerchantFuncVO {
	public int busType;
	public int iconId;
	public Drawable iconDrawable;
	public String title;
	public String secondtitle;
}

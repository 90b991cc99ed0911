/*
 * Carries an android.graphics.Bitmap in memory next to the code string.
 */
package com.jalsafen.utils.client.bean;

import android.graphics.Bitmap;

/**
 * 签名图片：errCode 为 "succ" 时 bitmap 为图片
 */
public class GetSignPicResult {
	public String errCode;
	public Bitmap bitmap;
}

/*
 * Id, image path and target url as strings, with cm as a string array.
 */
package com.jalsafen.utils.client.bean;

/**
 * 一条广告：图片地址、点击地址和参数
 */
public class ImaUPathVO {
	public String id;
	public String imgPath;
	public String url;
	public String[] cm;
}

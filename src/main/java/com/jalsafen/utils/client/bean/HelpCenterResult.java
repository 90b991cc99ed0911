/*
 * One page of HelpCenterBean entries; currentPage is kept as text, not as a number.
 */
package com.jalsafen.utils.client.bean;

import java.util.List;

/**
 * 帮助中心问题列表
 */
public class HelpCenterResult {
	public String resultCode;
	public String resultMsg;
	public String currentPage;
	public List<HelpCenterBean> beans;
}

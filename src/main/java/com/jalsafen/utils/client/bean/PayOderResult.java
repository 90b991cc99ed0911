/*
 * One page of PayOrderBean entries; counts and page totals are kept as text.
 */
package com.jalsafen.utils.client.bean;

import java.util.List;

/**
 * 付款单列表的一页
 */
public class PayOderResult {
	public String resultCode;
	public String resultMsg;
	public String showCount;
	public String totalPage;
	public String totalResult;
	public List<PayOrderBean> list;
}

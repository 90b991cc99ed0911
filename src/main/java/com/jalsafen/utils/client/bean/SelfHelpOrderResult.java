/*
 * One page of order summaries, with the page counters kept as strings alongside the result code
 * and message.
 */
package com.jalsafen.utils.client.bean;

import java.util.List;

public class SelfHelpOrderResult {
	public String currentPage;
	public String showCount;
	public String resultCode;
	public String resultMsg;
	public String totalPage;
	public String totalResult;
	public List<SelfHelpOrderInfo> list;
}

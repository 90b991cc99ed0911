/*
 * Eleven string fields plus orderList of TransOrderVO entries; amounts and counts are text, and
 * orderList stays null until assigned.
 */
package com.jalsafen.utils.client.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 商户首页数据
 */
public class MainScreenResult {
	public String customerNo;
	public String customerShortName;
	public String accountStatus;
	public String phoneNumber;
	public String servicePhone;
	public String transAmount;
	public String transNum;
	public String settleDate;
	public String settleInfo;
	public String unsettledAmount;
	public String signFlag;
	public ArrayList<TransOrderVO> orderList;
}

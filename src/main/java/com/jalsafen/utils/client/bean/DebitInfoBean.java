/*
 * Mirrors a nested reply: the outer object holds the code and message, result holds the product
 * list, and each entry is a ProductsList of strings.
 */
package com.jalsafen.utils.client.bean;

import java.util.List;

/**
 * 借记卡产品信息：resultCode 为 "00" 时 result 带产品列表
 */
public class DebitInfoBean {
	public String resultCode;
	public String resultMsg;
	public DebitInfoResult result;

	/**
	 * Both nested classes are static, so they can be created without a DebitInfoBean.
	 */
	public static class DebitInfoResult {
		public List<ProductsList> products;
	}

	public static class ProductsList {
		public String customerNo;
		public String customerProductStatus;
		public String limitAmount;
		public String limitTime;
		public String lowestSettle;
		public String productName;
		public String productNo;
		public String settleTime;
		public String description;
		public String bankRemark;
	}
}

/*
 * One order row; haveSignPic is a boolean here, so it defaults to false.
 */
package com.jalsafen.utils.client.bean;

public class TransOrderVO {
	public String orderId;
	public String amount;
	public String status;
	public String customerNo;
	public String pan;
	public String createTime;
	public String externalId;
	public boolean haveSignPic;
}

/*
 * Seven string fields; the fees are text as well, so arithmetic must parse them first.
 */
package com.jalsafen.utils.client.bean;

/**
 * 名下的一台设备
 */
public class OwnDeviceVO {
	public String posId;
	public String posSn;
	public String type;
	public String actType;
	public String transFee;
	public String prodFee;
	public String bindPhoneNo;
}

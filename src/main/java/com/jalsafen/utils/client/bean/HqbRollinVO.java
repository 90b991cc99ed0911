/*
 * Serializable order record of five strings; while allowCancel is null it does not equal "Y".
 */
package com.jalsafen.utils.client.bean;

import java.io.Serializable;

/**
 * 活期宝一条转入记录，allowCancel 为 "Y" 时可撤单
 */
public class HqbRollinVO implements Serializable {
	public String orderCode;
	public String amount;
	public String createTime;
	public String orderStatus;
	public String allowCancel;
}

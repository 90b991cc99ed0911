/*
 * Result and reason strings only, with no behaviour.
 */
package com.jalsafen.utils.client.bean;

/**
 * 活期宝撤单结果
 */
public class HqbCancelOrderResult {
	public String result;
	public String reason;
}

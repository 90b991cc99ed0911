/*
 * Balance and time are kept as text, not as parsed numbers or dates.
 */
package com.jalsafen.utils.client.bean;

/**
 * 活期宝可转入余额
 */
public class HqbGetBuyResult {
	public String availableTransitBalance;
	public String earningsTime;
}

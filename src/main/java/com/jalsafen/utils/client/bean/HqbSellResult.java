/*
 * Amount and time strings, both null until assigned.
 */
package com.jalsafen.utils.client.bean;

/**
 * 活期宝转出预览
 */
public class HqbSellResult {
	public String investAmount;
	public String accountTime;
}

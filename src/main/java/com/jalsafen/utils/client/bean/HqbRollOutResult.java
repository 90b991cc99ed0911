/*
 * Result and reason strings only.
 */
package com.jalsafen.utils.client.bean;

/**
 * 活期宝转出结果
 */
public class HqbRollOutResult {
	public String result;
	public String reason;
}

/*
 * Result and reason strings, with no behaviour.
 */
package com.jalsafen.utils.client.bean;

/**
 * 活期宝转入结果
 */
public class HqbRollInResult {
	public String result;
	public String reason;
}

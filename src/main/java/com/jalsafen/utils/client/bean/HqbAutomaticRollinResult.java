/*
 * The result and reason strings, plus autoStatus, all kept as text.
 */
package com.jalsafen.utils.client.bean;

/**
 * 活期宝自动转入状态
 */
public class HqbAutomaticRollinResult {
	public String result;
	public String reason;
	public String autoStatus;
}

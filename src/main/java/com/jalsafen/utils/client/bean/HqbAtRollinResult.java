/*
 * A result string and a reason string, both null until assigned.
 */
package com.jalsafen.utils.client.bean;

/**
 * 活期宝自动转入设置结果
 */
public class HqbAtRollinResult {
	public String result;
	public String reason;
}

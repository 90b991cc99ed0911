/*
 * Result and reason strings, both null until assigned.
 */
package com.jalsafen.utils.client.bean;

/**
 * 活期宝协议签署结果
 */
public class HqbProtocolResult {
	public String result;
	public String reason;
}

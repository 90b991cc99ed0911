/*
 * Public fields only; a new instance has updateType 0, which reads as no upgrade.
 */
package com.jalsafen.utils.client.bean;

/**
 * 服务器返回的升级信息：updateType 0 不升级、1 可选升级、2 强制升级
 */
public class AppUpdateResult {
	public int updateType;
	public String updateUrl;
	public String description;
}

/*
 * Three screen kinds, carrying no data or behaviour.
 */
package com.jalsafen.zyt.device;

public enum ScreenType {
	SEARCH, TOOL, MERCHANT
}

/*
 * One search entry: a title, an int icon identifier and an int type.
 */
package com.jalsafen.utils.client.bean;

public class SearchFuncVO {
	public String title;
	public int iconId;
	public int type;
}

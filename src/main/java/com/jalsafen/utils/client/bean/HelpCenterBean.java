/*
 * Forms a tree through children, a list of the same type that starts empty, so a leaf's list is
 * empty rather than null.
 */
package com.jalsafen.utils.client.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助中心的一条问题，children 为同类问题
 */
public class HelpCenterBean {
	public String questionTypeId;
	public String questionTypeName;
	public String description;
	public String answer;
	public String createTime;
	public String filePath;
	public List<HelpCenterBean> children = new ArrayList<HelpCenterBean>();
}

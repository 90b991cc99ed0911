/*
 * Groups questions under one service type title; toString prints the list, which calls each
 * UsualQuestion's own toString.
 */
package com.jalsafen.utils.client.bean;

import java.util.List;

public class UsualQuestionListBean {
	public String serviceTypeTitle;
	public List<UsualQuestion> list;
	@Override
	public String toString() {
		return "UsualQuestionListBean [serviceTypeTitle=" + serviceTypeTitle
				+ ", list=" + list + "]";
	}
}

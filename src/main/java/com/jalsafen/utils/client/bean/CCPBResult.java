/*
 * Wraps one list, ccpbList, of CCPBVO entries, which stays null until assigned.
 */
package com.jalsafen.utils.client.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 信用卡还款记录列表
 */
public class CCPBResult {
	public ArrayList<CCPBVO> ccpbList;
}

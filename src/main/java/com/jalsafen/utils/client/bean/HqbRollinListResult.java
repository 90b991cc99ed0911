/*
 * Wraps orderList of HqbRollinVO entries; the list stays null until assigned.
 */
package com.jalsafen.utils.client.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 活期宝转入记录列表
 */
public class HqbRollinListResult {
	public ArrayList<HqbRollinVO> orderList;
}

/*
 * Wraps orderList of HqbRollOutVO entries; the list stays null until assigned.
 */
package com.jalsafen.utils.client.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 活期宝转出记录列表
 */
public class HqbRollOutListResult {
	public ArrayList<HqbRollOutVO> orderList;
}

/*
 * Wraps orderList of HqbProfitVO entries; the list stays null until assigned.
 */
package com.jalsafen.utils.client.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 活期宝收益列表
 */
public class HqbProfitListResult {
	public ArrayList<HqbProfitVO> orderList;
}

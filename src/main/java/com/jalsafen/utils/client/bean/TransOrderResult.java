/*
 * Wraps the ArrayList of order records returned in one response.
 */
package com.jalsafen.utils.client.bean;

import java.util.ArrayList;

public class TransOrderResult {
	public ArrayList<TransOrderVO> orderList;
}

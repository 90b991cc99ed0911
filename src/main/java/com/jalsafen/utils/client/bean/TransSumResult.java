/*
 * Wraps the ArrayList of transaction summary rows in one response.
 */
package com.jalsafen.utils.client.bean;

import java.util.ArrayList;

public class TransSumResult {
	public ArrayList<TransSumVO> sumList;
}

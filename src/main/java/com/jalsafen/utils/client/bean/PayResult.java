/*
 * Wraps orderList of PaymentVO entries; the list stays null until assigned.
 */
package com.jalsafen.utils.client.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 结算记录列表
 */
public class PayResult {
	public ArrayList<PaymentVO> orderList;
}

package com.zaldalia.p27.lib.swiper;

/**
 * Amount (12 digits) and transaction type of an IC card read.
 */
public class StartPbocParam {
	public String authorizedAmount;
	public Byte transactionType;
}

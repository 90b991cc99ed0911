package com.pay.common.util;

import java.math.BigDecimal;

/**
 * Amount arithmetic done in decimal, so that 100.0 * 0.29 gives 29.0 and not 28.999999999999996.
 */
public class AmountUtil {

	public static double mul(double a, double b) {
		return new BigDecimal(Double.toString(a)).multiply(new BigDecimal(Double.toString(b))).doubleValue();
	}
}

/*
 * Does addition and division on doubles through BigDecimal, converting back to double at the end.
 * BigDecimal.valueOf goes through each double's shortest decimal text, so add(0.1, 0.2) gives 0.3
 * rather than 0.30000000000000004.
 */
package com.jalsafen.zyt.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal arithmetic on doubles, for counts and rates that must not pick up binary rounding.
 */
public final class MathUtil {

	private MathUtil() {
	}

	public static double add(double a, double b) {
		return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
	}

	/** a / b rounded half up to scale decimals; dividing by zero throws ArithmeticException. */
	public static double divide(double a, double b, int scale) {
		// For example, divide(2, 3, 2) gives 0.67 and divide(1, 3, 2) gives 0.33.
		return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).doubleValue();
	}
}

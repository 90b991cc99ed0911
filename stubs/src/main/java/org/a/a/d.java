package org.a.a;

/** Stand-in for AChartEngine's PointStyle. */
public enum d {
	X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}

package org.a.b;

/** Stand-in for AChartEngine's SeriesSelection: the x value and the value of a selected point. */
public class b {
	private final double x, value;

	public b(double x, double value) {
		this.x = x;
		this.value = value;
	}

	public double a() {
		return x;
	}

	public double b() {
		return value;
	}
}

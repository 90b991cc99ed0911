package org.a.b;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Stand-in for AChartEngine's TimeSeries: (date, value) points kept in date order. */
public class c {
	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();

	public c(String title) {
		this.title = title;
	}

	/** add */
	public synchronized void a(Date x, double y) {
		points.add(new double[] { x.getTime(), y });
		Collections.sort(points, (p, q) -> Double.compare(p[0], q[0]));
	}

	/** clear */
	public synchronized void d() {
		points.clear();
	}

	/** the points, each {x, y} */
	public synchronized List<double[]> e() {
		return new ArrayList<double[]>(points);
	}
}

/*
 * Keeps series in the order they were added; getSeriesAt with an index outside that list throws,
 * as ArrayList does.
 */
package org.a.b;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for AChartEngine's XYMultipleSeriesDataset. */
public class d {
	private final List<c> series = new ArrayList<c>();

	/** addSeries */
	public void a(c s) {
		series.add(s);
	}

	/** getSeriesAt */
	public c a(int i) {
		return series.get(i);
	}

	/** getSeriesCount */
	public int b() {
		return series.size();
	}
}

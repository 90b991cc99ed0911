package org.a;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Stand-in for AChartEngine's GraphicalView: a view over the dataset; a touch selects the point of
 * the first series nearest the touched x position (getCurrentSeriesAndPoint), repaint redraws.
 */
public class b_2 extends View {
	private final org.a.b.d dataset;
	private float touchX = -1;

	public b_2(Context context, org.a.b.d dataset) {
		super(context);
		this.dataset = dataset;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		return super.onTouchEvent(event);
	}

	/** getCurrentSeriesAndPoint: null until the chart was touched or when the series is empty. */
	public org.a.b.b a() {
		if (touchX < 0 || dataset.b() == 0) return null;
		List<double[]> points = dataset.a(0).e();
		if (points.isEmpty()) return null;
		int w = Math.max(getWidth(), 1);
		// Picks the point by touch x as a share of view width, unlike AChartEngine, which
		// hit-tests the drawn points.
		int i = Math.min(points.size() - 1, Math.max(0, Math.round(touchX / w * (points.size() - 1))));
		return new org.a.b.b(points.get(i)[0], points.get(i)[1]);
	}

	/** repaint */
	public void f() {
		invalidate();
	}
}

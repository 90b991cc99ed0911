/*
 * Every setter here ignores its argument, unlike AChartEngine, which keeps it for drawing.
 */
package org.a.c;

import android.graphics.Paint;

/** Stand-in for AChartEngine's XYMultipleSeriesRenderer: takes the chart settings the app makes. */
public class d {
	public void a(String chartTitle) {}
	public void a(float size) {}
	public void a(boolean b) {}
	public void a(boolean x, boolean y) {}
	public void a(int i, int color) {}
	public void a(int[] margins) {}
	public void a(e renderer) {}
	public void a(Paint.Align align) {}
	public void a(double[] range) {}
	public void a(double yMax) {}
	public void b(int color) {}
	public void b(float size) {}
	public void b(Paint.Align align) {}
	public void b(boolean x, boolean y) {}
	public void c(int color) {}
	public void d(int color) {}
	public void d(float size) {}
	public void d(boolean b) {}
	public void e(float size) {}
	public void e(int i) {}
	public void e(boolean b) {}
	public void f(boolean b) {}
	public void g(boolean b) {}
	public void q(int n) {}
	public void s(int n) {}
	public void t(int color) {}
	public void u(int color) {}
	public void y(int color) {}
}

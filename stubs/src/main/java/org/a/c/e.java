/*
 * Setters ignore their arguments, unlike AChartEngine.
 */
package org.a.c;

/** Stand-in for AChartEngine's XYSeriesRenderer: keeps the settings the app makes; nothing reads them here. */
public class e {
	public void a(int color) {}
	public void a(boolean fillPoints) {}
	public void b(boolean displayValues) {}
	public void c(boolean b) {}
	public void a(float lineWidth) {}
	public void a(org.a.a.d pointStyle) {}
}

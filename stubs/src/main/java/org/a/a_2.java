package org.a;

import android.content.Context;

/** Stand-in for AChartEngine's ChartFactory (shipped obfuscated as org.a.*): builds the time chart view. */
public class a_2 {
	public static b_2 a(Context context, org.a.b.d dataset, org.a.c.d renderer, String format) {
		// Ignores renderer and format, unlike AChartEngine.
		return new b_2(context, dataset);
	}
}

/*
 * Resolves resource names to ids in the calling app's package.
 */
package com.base.app.util;

import android.content.Context;

/** Looks resource ids up by name in the app's package (the push library carries no R of its own). */
public class ResourceLookup {
	/**
	 * Returns 0 when no drawable has that name, and getStringId does the same for strings, so
	 * callers must check for 0 before use.
	 */
	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static int getStringId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}

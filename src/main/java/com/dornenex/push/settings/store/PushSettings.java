/*
 * Holds a single process-wide static string, initially null.
 */
package com.dornenex.push.settings.store;

public class PushSettings {

	public static String cachedValue = null;

}

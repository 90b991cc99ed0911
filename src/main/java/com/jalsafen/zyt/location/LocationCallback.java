/*
 * Hook with no arguments that LocationHelper fires after a location fix is stored.
 */
package com.jalsafen.zyt.location;

public interface LocationCallback {
	public void onLocationReceived();
}

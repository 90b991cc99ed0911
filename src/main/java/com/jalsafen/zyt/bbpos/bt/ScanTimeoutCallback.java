/*
 * Told with id 0 when the listener reports a Bluetooth scan timeout.
 */
package com.jalsafen.zyt.bbpos.bt;

public abstract class ScanTimeoutCallback {
	
	public abstract void onScanTimeout(int boxId);
}

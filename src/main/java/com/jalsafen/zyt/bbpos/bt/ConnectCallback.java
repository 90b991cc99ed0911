/*
 * Told of a connection: id 0 when connected, 39321 when starting throws.
 */
package com.jalsafen.zyt.bbpos.bt;

public abstract class ConnectCallback {
	
	public abstract void onConnectResult(int boxId);
}

/*
 * Registered by startEmv; told when the reader requests final confirmation.
 */
package com.jalsafen.zyt.bbpos.bt;

public abstract class FinalConfirmCallback {
	
	public abstract void onFinalConfirm(int boxId);
}

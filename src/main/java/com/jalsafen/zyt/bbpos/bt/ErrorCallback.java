/*
 * Receives reader errors and their message text from the listener, with id 0.
 */
package com.jalsafen.zyt.bbpos.bt;

import com.bbpos.wisepad.WisePadController;

public abstract class ErrorCallback {
	
	public abstract void onError(int boxId, WisePadController.Error error, String string);
}

/*
 * Receives card read results; WisePadBtManager sends 39321 with both nulls when checkCard throws.
 */
package com.jalsafen.zyt.bbpos.bt;

import com.bbpos.wisepad.WisePadController;

import java.util.Hashtable;

public abstract class CheckCardCallback {
	
	public abstract void onCheckCardResult(int boxId, WisePadController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
}

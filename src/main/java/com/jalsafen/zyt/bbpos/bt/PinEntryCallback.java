/*
 * Registered by startEmv; told which source the reader requests PIN entry from.
 */
package com.jalsafen.zyt.bbpos.bt;

import com.bbpos.wisepad.WisePadController;

public abstract class PinEntryCallback {

	public abstract void onPinEntry(int boxId, WisePadController.PinEntrySource pinEntrySource);
}

/*
 * Callback raised with an error code when the controller requests PIN entry.
 */
package com.jalsafen.zyt.bbpos;

public abstract class PinEntryCallback {
    public abstract void onPinEntry(int errCode);
}
